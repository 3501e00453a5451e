package com.melsanor.view;

import com.melsanor.core.RenderOptions;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.awt.Graphics;

/**
 * A viewer that paints the page through cached image tiles (TileRenderer2), which it renders
 * through itself; highlights, overlay text and watermark are drawn over the tiles on each paint.
 */
public class BufferedViewer extends BaseViewer implements TileRenderer
{
	private final TileRenderer2 renderer;
	/**
	 * When cleared, paint renders each frame directly instead of through the tiles.
	 */
	private boolean bufferingEnabled = true;
	/**
	 * Set by invalidateCache: the next paint renders the frame directly, as new tiles would each
	 * repaint the component once rendered.
	 */
	private volatile boolean cacheInvalid = false;

	public BufferedViewer(VueBean bean)
	{
		// The bean must be non-null, since its client area becomes the component.
		this(bean, bean.getClientArea());
	}

	public BufferedViewer(VueBean bean, Component component)
	{
		super(bean, component);
		renderer = new TileRenderer2(this);
	}

	public void setBufferingEnabled(boolean enabled)
	{
		bufferingEnabled = enabled;
	}

	/**
	 * Turns the look ahead of the tiles around the view on or off.
	 */
	public void setCacheEnabled(boolean enable)
	{
		renderer.setLookAheadAllowed(enable);
	}

	/**
	 * Drops the tiles, so the next paint renders the page again without them.
	 */
	public void invalidateCache()
	{
		renderer.releaseStacks();
		cacheInvalid = true;
	}

	/**
	 * Drops all tiles and cached images.
	 */
	public void onDispose()
	{
		renderer.releaseStacks();
	}

	public void dispose()
	{
		renderer.destroy();
		super.dispose();
	}

	public int paint(Graphics g, RenderOptions options) throws InterruptedException
	{
		if (!bufferingEnabled || cacheInvalid)
		{
			// The flag is cleared here, so only the first paint after invalidateCache skips the
			// tiles.
			cacheInvalid = false;
			return renderFrame(g, options);
		}
		// Same timing rules as renderFrame, applied to the tiled pass.
		repaintPending = false;
		lastRenderStart = System.currentTimeMillis();
		// The tiles get a copy of the options. The highlights, overlay text and watermark are then
		// drawn with the caller's options over the tiles.
		int ret = renderer.render(g, new RenderOptions(options), this);
		repaintDelay = Math.min(System.currentTimeMillis() - lastRenderStart + renderDelayPadding, maxRenderDelay);
		return playDisplayLists(g, options, ret);
	}

	/**
	 * Renders one tile: the document and its overlays, without highlights.
	 */
	public int render(Graphics g, RenderOptions options) throws InterruptedException
	{
		return playDocumentAndOverlays(g, options);
	}
}
