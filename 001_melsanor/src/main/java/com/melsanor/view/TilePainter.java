package com.melsanor.view;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

/**
 * Painter interface for tiled images.
 * 
 */
public interface TilePainter
{
	/**
	 * Different scale from render's completion levels, where 3 is the highest; here 3 stands for
	 * none.
	 */
	int RESULT_INCOMPLETE = 0;
	
	int RESULT_PARTIAL = 1;
	
	int RESULT_COMPLETE = 2;
	
	int RESULT_NONE = 3;
	
	/**
	 * This method is called when some data needs to be displayed.
	 * <p>
	 * The image to draw is defined by the given options, through
	 * {@link RenderOptions#getDestination()} and
	 * {@link RenderOptions#getSource()}.
	 * 
	 * @param g The graphics object to draw the image on.
	 * @param options The rendering options defining how the image should be drawn.
	 * @return the result of the painting.
	 * @exception InterruptedException if thrown, the current thread should abort.
	 */
	public int paint(Graphics g, RenderOptions options)
	throws InterruptedException;
}
