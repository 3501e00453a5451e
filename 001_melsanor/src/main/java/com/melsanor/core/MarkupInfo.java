package com.melsanor.core;

import java.io.Serializable;

/**
 * Rotation and flip of the markups, sent with the print information.
 */
public class MarkupInfo implements Serializable
{
	static final long serialVersionUID = -7380212473529513396L;

	/**
	 * Both stay 0 until set; the rotation is a double, so fractional values are kept.
	 */
	private double m_rotate;
	private int m_flip;

	public void setRotate(double rotate) { m_rotate = rotate; }
	public double getRotate() { return m_rotate; }

	public void setFlip(int flip) { m_flip = flip; }
	public int getFlip() { return m_flip; }
}
