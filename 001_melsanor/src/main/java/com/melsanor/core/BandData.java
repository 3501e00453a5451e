package com.melsanor.core;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * The data of one band of a page, with buffers to read its headers and records into (null to
 * let the reader allocate them).
 */
public class BandData implements Serializable
{
	static final long serialVersionUID = -4040217356155405287L;

	private byte[] m_data;
	/**
	 * Both buffers are transient, so they are null after deserialization and a reader must
	 * allocate its own.
	 */
	private transient ByteBuffer m_headersBuffer;
	private transient ByteBuffer m_recordsBuffer;

	public BandData(byte[] data)
	{
		this(data, null, null);
	}

	public BandData(byte[] data, ByteBuffer headersBuffer, ByteBuffer recordsBuffer)
	{
		m_data = data;
		m_headersBuffer = headersBuffer;
		m_recordsBuffer = recordsBuffer;
	}

	public byte[] getData() { return m_data; }
	public ByteBuffer getHeadersBuffer() { return m_headersBuffer; }
	public ByteBuffer getRecordsBuffer() { return m_recordsBuffer; }
}
