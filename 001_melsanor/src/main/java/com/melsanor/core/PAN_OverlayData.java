package com.melsanor.core;

import java.io.Serializable;

/**
 * The data of an overlay sent by the server, of one of three kinds: raw bytes, raster data or
 * band lists.
 */
public class PAN_OverlayData implements Serializable
{
	static final long serialVersionUID = 2170826591838434474L;

	private PAN_Overlay m_overlay;
	/**
	 * Tells which of the three data fields carries the data; the getters hand out the arrays
	 * themselves.
	 */
	private int m_dataType;
	private byte[] m_byteData;
	private byte[] m_rasterData;
	private BandListData[] m_bandListData;

	public PAN_Overlay getOverlay() { return m_overlay; }
	public int getDataType() { return m_dataType; }
	public byte[] getByteData() { return m_byteData; }
	public byte[] getRasterData() { return m_rasterData; }
	public BandListData[] getBandListData() { return m_bandListData; }
}
