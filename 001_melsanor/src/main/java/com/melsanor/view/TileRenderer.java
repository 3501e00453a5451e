package com.melsanor.view;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

/**
 * Draws the page into a tile: TileRenderer2 and its tile stacks render each tile through it.
 */
public interface TileRenderer
{
	/**
	 * Renders the area of the options onto the graphics.
	 *
	 * @return 3 when completely rendered, less when partial or failed
	 */
	int render(Graphics g, RenderOptions options) throws InterruptedException;
}
