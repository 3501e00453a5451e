package com.melsanor.util;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

/**
 * This interface is implemented by objects that can
 * embody their own routines for erasing and drawing
 * into a graphics context.
 */
public interface Painter {

	/**
	 * Returns a <code>RenderOptions</code> object that may
	 * be used to set rendering options like anti-aliasing
	 * to use when rendering this object.
	 *
	 * @return an object that contains the rendering options to use
	 *      when rendering this object, or <code>null</code>.
	 */
	public RenderOptions getRenderOptions();

	/**
	 * Perform any setup necessary prior to painting.
	 */
	public void prePaint(Graphics g);

	/**
	 * Performs the actual drawing operations unique to this object.
	 */
	public void paint(Graphics g);

	/**
	 * Called after the object has been painted.
	 */
	public void postPaint(Graphics g);

}
