package com.melsanor.core;

import java.io.Serializable;

/**
 * The 3D model data the server sends for a batch of ModelDataRequests, and how many of the
 * requests it processed.
 */
public class ModelDataResponse implements Serializable
{
	static final long serialVersionUID = 4471098366522913937L;

	private byte[] m_modelData;
	private int m_numProcessedRequests;

	/**
	 * Both values are stored as given; the byte array is shared with the caller, not copied.
	 */
	public ModelDataResponse(byte[] modelData, int numProcessedRequests)
	{
		m_modelData = modelData;
		m_numProcessedRequests = numProcessedRequests;
	}

	public byte[] getModelData() { return m_modelData; }
	public int getNumProcessedRequests() { return m_numProcessedRequests; }
}
