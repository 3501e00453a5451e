package com.melsanor.vueaction;

import java.awt.Point;

/**
 * Interface supporting the control of special view modes, such as pan mode
 * or the magnifying glass.
 */
interface SpecialViewMode
{
	/**
	 * Shows this special mode at a point in the view.
	 */
	public void showAt(Point aPoint, boolean showWindow);

	/**
	 * Takes any actions necessary for modified rendering parameters.
	 */
	public void refresh();
	
	/**
	 * Takes any actions necessary for repainting.
	 */
	public void repaint();

	/**
	 * Closes this special mode.
	 */
	public void close();
}
