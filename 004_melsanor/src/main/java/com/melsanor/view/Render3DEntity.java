/*
 * Renders a 3-D page into a Graphics context, but only while printing; in any other case
 * renderEntity draws nothing and returns 3. For a print, the scene and any matching peer scene
 * enter print mode, and the canvas is sized to the destination. The view is then refreshed and the
 * superclass render draws the page. Afterwards the graphics transform is restored and print mode
 * is left. Registered CanvasListeners are called in the order they were added whenever
 * notifyListeners runs.
 */
package com.melsanor.view;

import com.melsanor.core.RenderOptions;
import com.melsanor.model.OverlayManager;
import com.melsanor.model.RenderContext3D;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * <code>Render3dEntity</code> renders a 3-d page to the passed in graphics
 * when printing.
 */
public class Render3DEntity extends com.melsanor.jvue3d.gl.GLRenderer implements RenderEntity
{
	/** listeners is the collection of CanvasListener notified by notifyListeners().
	 */
	private Vector listeners = new Vector();

	/**
	 * Constructs a <code>Render3DEntity</code>
	 */
	public Render3DEntity(RenderContext3D context, Component component)
	{
		super(context, component);
	}

	// *****	BEGIN IMPLEMENTATION OF  RenderEntity ******		
    public boolean isRenderable() {
        return(isReady());
    }

    public boolean isInteractive() {
        return(true);
    }

    public int renderEntity(Graphics gc, RenderOptions options, com.melsanor.model.CachedOverlay peer)
    throws InterruptedException
	{
		if (options.isPrinting())
		{
			// Assumes the printing context is a Graphics2D; the transform is saved here so the
			// finally block can restore it even after a failure.
			Graphics2D g2D = (Graphics2D)gc;
			AffineTransform at = g2D.getTransform();
		
			RenderContext3D renderContext = (RenderContext3D)peer;
			
			try
			{
				enterPrintMode(renderContext);
				Rectangle rect = options.getDestination().toRectangle();
				
				// Moves the graphics origin to the destination corner, so the canvas draws from
				// (0,0): a destination at (50,80) sized 600x400 becomes a shift of (50,80) and a
				// rect of (0,0,600,400).
				g2D.translate(rect.x,rect.y);
				rect.x = 0;
				rect.y = 0;
				
				Rectangle oldBounds = getCanvas().getBounds();
				
				// The canvas and its nearest enclosing Window are resized only when the width or
				// height differs from the destination.
				if( (oldBounds.width != rect.width) || (oldBounds.height != rect.height) )
				{
					Component comp = getCanvas().getParent();
				
					while(comp != null && !(comp instanceof Window))
					{
						comp = comp.getParent();
					}
					
					if(comp instanceof Window)
					{
						((Window) comp).setBounds(0,0,rect.width,rect.height);
					}
					
					getCanvas().setBounds(0,0,rect.width,rect.height);
				}
				
				renderContext.setClientRect(rect);
				renderContext.setViewExtents( options.getSource() );

				// Each pass updates the scene and then the view context; both run twice before the
				// superclass draws.
				for(int i = 0; i < 2; i++)
				{
					renderContext.getScene().update(false);
					renderContext.getViewContext().update(false);
				}
				
				super.render(gc, options, renderContext);
			}
			catch(Exception ex)
			{
				// The error is logged but not rethrown, so the caller still gets 3.
				Messages.error("Error while printing 3D page.", ex);
			}
			finally
			{
				g2D.setTransform(at);
				exitPrintMode(renderContext);
			}	
		}
		
		return(3);
	}

	public int postRender(Graphics gc, RenderOptions options, com.melsanor.model.CachedOverlay renderObj, int status)
	throws InterruptedException
	{
		return status;
	}


	@Override
	protected void notifyListeners() 
	{
		for(int i = 0; i < listeners.size(); i++)
			((CanvasListener)listeners.elementAt(i)).onNotify();
	}

	/**
	 * addListener adds a listener that will get called by notifyListeners().
	 */
	public void addListener(CanvasListener l)
	{
		listeners.addElement(l);
	}

	/**
	 * removeListener removes a listener from the canvas.
	 */
	public void removeListener(CanvasListener l)
	{
		listeners.removeElement(l);
	}

	private RenderContext3D findPeer(RenderContext3D renderContext)
	{
		RenderContext3D retVal = null;
		OverlayManager om = renderContext.getViewContext().getDocument();
		
		if(om != null && om.getPeerDocument() != null)
		{
			com.melsanor.model.ViewContext vpc = om.getPeerDocument().getActivePage();

			if(vpc != null)
			{
				// A peer counts only when the peer document's active page has the same page
				// number; otherwise null is returned and only this scene is put into print mode.
				if(vpc.getPageNumber() == renderContext.getViewContext().getPageNumber())
					retVal = (RenderContext3D)vpc.getEntity();
			}
		}		
		
		return retVal;
	}
	
	private void enterPrintMode(RenderContext3D renderContext)
	{
		RenderContext3D peer = findPeer(renderContext);
		if(peer != null)
			peer.getScene().beginPrint();
		
		renderContext.getScene().beginPrint();
	}
	
	private void exitPrintMode(RenderContext3D renderContext)
	{
		RenderContext3D peer = findPeer(renderContext);
		// Both scenes leave print mode, as enterPrintMode entered both.
		if(peer != null)
			peer.getScene().endPrint();
		
		renderContext.getScene().endPrint();
	}
}
