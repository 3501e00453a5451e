package com.melsanor.gui;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.RepaintHelper;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A container whose update() paints without clearing the background first.
 */
public class SContainer extends Container
{
	/**
	 * Skips the background clear of the default update to avoid flicker.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	public void repaint()
	{
		repaint(0);
	}

	public void repaint(long tm)
	{
		Dimension dim = getSize();
		// Nothing is queued for an empty or unsized container.
		if ((dim.width <= 0) || (dim.height <= 0))
		{
			return;
		}
		repaint(tm, 0, 0, dim.width, dim.height);
	}

	public void repaint(long tm, int x, int y, int width, int height)
	{
		// Newer VMs use the standard repaint, older ones go through the helper.
		if ("118".compareTo(JavaVendor.getVersion()) <= 0)
		{
			super.repaint(tm, x, y, width, height);
		}
		else
		{
			RepaintHelper.repaint(this, tm, x, y, width, height);
		}
	}
}
