/*
 * Contract for drawing into AWT Graphics with RenderOptions.
 */
package com.melsanor.vuebean;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

public interface Renderable
{
	public static final int NO_RENDITION = 0;
	public static final int PARTIAL_RENDITION = 1;
	/**
	 * CompareViewer treats any result other than this value as an incomplete draw.
	 */
	public static final int FULL_RENDITION = 3;

	/**
	 * @return FULL_RENDITION, PARTIAL_RENDITION, NO_RENDITION
	 */
	public int render(Graphics g, RenderOptions opts)
	    throws InterruptedException;
}
