/*
 * Serializable width, height and depth triple in doubles; the two-argument constructor sets depth
 * to 0, and the copy constructor and setDimensions(dims) copy the three values, so they need a
 * non-null source.
 */
package com.melsanor.core;

import java.io.Serializable;

public class PAN_CtlDimensions implements Serializable {

	static final long serialVersionUID = -7966109937128632754L;

	private double m_dimWidth;
	private double m_dimHeight;
	private double m_dimDepth;

	public PAN_CtlDimensions() {
		this(0d, 0d, 0d);
	}
	public PAN_CtlDimensions(double width, double height) {
		this(width, height, 0d);
	}
	public PAN_CtlDimensions(double width, double height, double depth) {
		setDimensions(width, height, depth);
	}

	public PAN_CtlDimensions(PAN_CtlDimensions dims) {
		setDimensions(dims);
	}

	public void setDimensions(PAN_CtlDimensions dims) {
		setDimensions(dims.getWidth(), dims.getHeight(), dims.getDepth());
	}
	public void setDimensions(double width, double height, double depth) {
		m_dimWidth  = width;
		m_dimHeight = height;
		m_dimDepth  = depth;
	}
	public double getWidth() {
		return m_dimWidth;
	}
	public void setWidth(double width) {
		m_dimWidth = width;
	}
	public double getHeight() {
		return m_dimHeight;
	}
	public void setHeight(double height) {
		m_dimHeight = height;
	}
	public double getDepth() {
		return m_dimDepth;
	}
	public void setDepth(double depth) {
		m_dimDepth = depth;
	}

//	Scale a set of dimensions by scale point
	public void scale(PAN_CtlPoint scale) {
		// Multiplies each axis by the matching component of the point, e.g. width 10, height 4,
		// depth 0 scaled by (2, 3, 5) gives 20, 12, 0; a zero depth stays zero whatever the z
		// factor.
		m_dimWidth  *= scale.x;
		m_dimHeight *= scale.y;
		m_dimDepth  *= scale.z;
	}
	
	public String toString() {
		return "PAN_CtlDimensions[ width = " + getWidth() + ", height = " + getHeight() + ", depth " + getDepth();
	}

}
