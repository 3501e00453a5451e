package com.melsanor.view;

import com.melsanor.core.RenderOptions;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Strategy used by PageViewer to draw one page's entity; status 3 lets overlays follow, 0 or below
 * stops overlay rendering.
 */
public interface RenderEntity
	{
	/**
	 * Render the entity to the Graphics context.
	 *
	 * @param gc Graphics context to draw entity into
	 * @param options Render options
	 * @return Page status
	 */
	public int renderEntity(Graphics gc, RenderOptions options, com.melsanor.model.CachedOverlay entity)
		throws InterruptedException;
	
	/**
	 * Post-render the entity onto the Graphics context.
	 *
	 * @param gc Graphics context to draw entity into
	 * @param options Render options
	 * @param status the status returned by the render
	 * @return Page status
	 */
	public int postRender(Graphics gc, RenderOptions options,com.melsanor.model.CachedOverlay entity,int status)
		throws InterruptedException;

	/**
	* Sets the clip rectangle.
	*
	* @param clip	clip rectangle
	*/
	public void setClip(Rectangle clip);

	/**
	* Sets the Component.
	*
	* @param comp	the component
	*/
	public void setComponent(Component comp);

	/**
	 * Test whether the RenderEntity is renderable.
	 *
	 * @return true if entity is renderable, otherwise false 
	 */
	public boolean isRenderable();
	
	/**
	 * Test whether the RenderEntity is interactive.
	 *
	 * @return true if entity is interactive, otherwise false 
	 */
	public boolean isInteractive();
	
	/**
	 *  Determine whether the RenderEntity will accept and process a VueModelEvent
	 *
	 *  @return true if RenderEntity will accept event, otherwise false
	 */
	public boolean acceptsEvent(VueModelEvent evt);

	/**
	 * Indicate that we are done with the RenderEntity and it is free to clean up
	 * any system resources.
	 */
	public void release();

	}
