package com.melsanor.core;

import java.io.Serializable;

/**
 * An outline path: points with one tag byte each (move, line and curve codes) and a fill mode.
 */
public class Path implements Serializable {
	static final long serialVersionUID = -7930123467802913310L;

	private final int m_fillMode;
	private final byte[] m_tags;
	private final int m_tagCount;
	private final PAN_CtlPoint[] m_points;

	public Path(int fillMode, byte[] tags, int tagCount, PAN_CtlPoint[] points) {
		m_fillMode = fillMode;
		m_tags = tags;
		m_tagCount = tagCount;
		m_points = points;
	}

	public int getFillMode() {
		return m_fillMode;
	}

	public byte[] getTags() {
		return m_tags;
	}

	public int getTagCount() {
		return m_tagCount;
	}

	public PAN_CtlPoint[] getPoints() {
		return m_points;
	}

	/**
	 * The bounds of the first tagCount points, stored in result (a new range when null); null
	 * when the path has no points.
	 */
	public PAN_CtlRange getBounds(PAN_CtlRange result) {
		// Zero or negative tagCount has no points; only the first tagCount points count, and
		// points must hold that many.
		if (m_tagCount <= 0)
			return null;
		if (result == null)
			result = new PAN_CtlRange();
		// Seeded with the first point, so the range holds only path points.
		result.setRange(m_points[0], m_points[0]);
		for (int i = 1; i < m_tagCount; i++)
			result.add(m_points[i]);
		return result;
	}
}
