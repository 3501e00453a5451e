package com.melsanor.vuebean;

import com.melsanor.core.RenderOptions;

import java.awt.Component;
import java.awt.Graphics;

/**
 * The <code>TiledViewer</code> delegates the rendering of a page to a
 * <code>VueRenderer</code>.
 *
 */

public class TiledViewer extends SimpleViewer implements Renderable
{
	/**
	 * Delegate the rendering of the vue to the renderer.
	 */
	private VueRenderer renderer = null;


	/**
	 * Create a TiledViewer displaying onto the given vuebean visual component.
	 *
	 * @param bean The VueBean displaying the Vue.
	 */
	public TiledViewer(VueBean bean)
	{
		this(bean, bean.getClientArea());
	}


	/**
	 * Create a TiledViewer displaying onto an arbitrary graphics device.
	 *
	 * @param bean The VueBean displaying the Vue.
	 * @param clientArea The visual component onto which this viewer renders.
	 */
	public TiledViewer(VueBean bean, Component clientArea)
	{
		super(bean, clientArea);
		renderer = new VueRenderer(this);
	}


	/**
	 * Gets the VueRenderer instance used to render the documents.
	 */
	protected final VueRenderer getRenderer()
	{
		return renderer;
	}


	// ---------------------------------------------------------------
	// VueView implementation
	// ---------------------------------------------------------------

	/**
	 * This method allows the caller to enable or disable Lookahead at
	 * runtime.
	 * @param enable A boolean flag to indicate whether lookahead should be enabled.
	 */
	public void setLookAheadEnabled(boolean enable)
	{
		getRenderer().setLookAheadEnabled(enable);
	}


	/**
	 * Cleans up viewer resources when a document closes but before the bean is
	 * released. The TiledViewer clears the cache of its renderer.
	 */
	public void clear()
	{
		getRenderer().clearCache();
	}


	/**
	 * Prepares the state of the viewer for a rendering pass.
	 */
	public void invalidate()
	{
		getRenderer().invalidateCache();
	}


	/**
	 * Release all resources held by this viewer object. This makes the
	 * viewer unusable.
	 */
	public void destroy()
	{
		getRenderer().destroy();
		// The renderer is destroyed first, while the bean reference is still set.
		super.destroy();
	}


	// ---------------------------------------------------------------
	// Renderable implementation
	// ---------------------------------------------------------------

	/**
	 * This method renders a single page of the current Document onto a
	 * Graphics instance.
	 *
	 * @param g The Graphics object on which to render the Vue.
	 * @param options	RenderOptions for the rendering pass.
	 *
	 * @return An int that signals if the Vue was completely rendered and
	 * 		the type of error if any.
	 *
	 * @exception InterruptedException Causes all rendering to stop.
	 *
	 * @see #render
	 */
	public int renderOntoGraphics(final Graphics g, final RenderOptions options)
		throws InterruptedException
	{
		// Work on a copy of the options
		RenderOptions ro = new RenderOptions(options);

		// Same repaint timing as SimpleViewer.playDisplayLists, but the pass is driven by the
		// renderer, which calls render back.
		repaintPending = false;
		lastRenderStart = System.currentTimeMillis();
		int ret = getRenderer().renderOntoGraphics(g, ro, this);
		// Adjust the intended render delay so the client doesn't get flooded
		repaintDelay = Math.min(System.currentTimeMillis() - lastRenderStart + renderDelayPadding, maxRenderDelay);
		return ret;
	}


	/**
	 * Renders the display lists of the current document and its overlays
	 * onto the Graphics.
	 *
	 * @param g		The output graphics
	 * @param options	RenderOptions for the rendering pass.
	 *
	 * @return An int that signals if the Vue was completely rendered and
	 * 		the type of error if any.
	 */
	public int render(Graphics g, RenderOptions options) throws InterruptedException
	{
		// Entry used by the renderer; it skips the repaint timing already done in
		// renderOntoGraphics.
		return playDocumentAndOverlays(g, options);
	}
}
