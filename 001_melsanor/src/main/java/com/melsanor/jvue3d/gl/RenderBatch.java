/*
 * Bundles the texture cache entries to draw with a background color, bounds and a visibility flag.
 * The constructor keeps the given array and rectangle references without copying them, so a
 * caller's later changes show through the getters.
 */
package com.melsanor.jvue3d.gl;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Holds the items, background color, bounds and visibility flag for rendering.
 */
class RenderBatch
{
	private TextureCacheEntry[] items;
	private Color background;
	private Rectangle bounds;
	private boolean visible;
	
	public RenderBatch(Rectangle r, TextureCacheEntry[] items, Color background, boolean visible)
	{
		bounds = r;
		this.items = items;
		this.background = background;
		this.visible = visible;
	}

	public TextureCacheEntry[] getItems()
	{
		return items;
	}

	public Color getBackground()
	{
		return background;
	}

	public Rectangle getBounds()
	{
		return bounds;
	}

	public boolean getVisible()
	{
		return visible;
	}

}
