/*
 * Extends the view state with rotation and flip values for the view and for markup, plus a block
 * index. The block starts at -1 while the other four start at 0. equals checks these five values
 * before handing the page and extents test to the parent.
 */
package com.melsanor.core;

import java.io.Serializable;

public class ViewState2D extends ViewState implements Serializable
{
	static final long serialVersionUID = -726085793024188735L;	// Class version ID.
	
	public ViewState2D(PAN_CtlRange viewExtents)
	{
		super(viewExtents);
	}
	
	// Rotation
	private double m_rotate = 0.0;
	public void setRotationAngle(double rotate) { m_rotate = rotate; }
	public double getRotationAngle() { return m_rotate; }

	// Flip
	private int m_flip = 0;
	public void setFlip(int flip) { m_flip = flip; }
	public int getFlip() { return m_flip; }

	// Markup Rotation
	private double m_mrotate = 0.0;
	public void setMarkupRotationAngle(double mrotate) { m_mrotate = mrotate; }
	public double getMarkupRotationAngle() { return m_mrotate; }

	// Markup Flip
	private int m_mflip = 0;
	public void setMarkupFlip(int mflip) { m_mflip = mflip; }
	public int getMarkupFlip() { return m_mflip; }

	// Block
	private int m_block = -1;
	public int getBlock() { return m_block; }
	public void setBlock(int block) { m_block = block; }

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		else if (!(obj instanceof ViewState2D))
			return false;

		ViewState2D state = (ViewState2D) obj;

		// Angles are compared with != on doubles, so they must match exactly: 90.0 and 89.99999
		// count as different views. An angle of NaN never equals itself, so a state holding one is
		// not equal even to a copy of itself.
		if (getRotationAngle() != state.getRotationAngle())
			return false;

		if (getFlip() != state.getFlip())
			return false;

		if (getMarkupRotationAngle() != state.getMarkupRotationAngle())
			return false;

		if (getMarkupFlip() != state.getMarkupFlip())
			return false;

		if (getBlock() != state.getBlock())
			return false;

		return super.equals(obj); // the decision will be made on return
	}

}
