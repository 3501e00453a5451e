package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Util;
import com.melsanor.view.BaseViewer;
import com.melsanor.view.BufferedViewer;
import com.melsanor.view.CompareRenderer;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A magnifying window that shows an enlarged view of the area under
 * the mouse cursor.
 */
class PanPreviewWindow extends Window
	implements SpecialViewMode, MouseListener, MouseMotionListener, VueViewListener
{
	/** Default constructor. */
	public PanPreviewWindow(VueActionViewSpecialViewModes aViewModes)
	{
		// The frame's owner window becomes the owner of this preview window.
		super(aViewModes.getFrame().getOwnerFrame());

		// The size is fixed at 200 by 160 pixels, and showAt centres the window by subtracting
		// half of it (100 and 80).
		setSize(new Dimension(200, 160));

		viewModes = aViewModes;

		// Remove the markup mode.
		viewModes.removeMarkupActionMode();

		// Add listeners.
		getFrame().getVueBroadcaster().addViewListener(this);
		getFrame().setPopupMenuEnabled(false);
		// In a compare view the listeners go on all three beans, so a press in any pane reaches
		// this mode. close must test the same condition to remove them again.
		if (getFrame().getActiveView() instanceof CompareInternalFrame)
		{
			CompareInternalFrame ciFrame = (CompareInternalFrame)
				getFrame().getActiveView();
			installListeners(ciFrame.getFirstVueBean().getMouseToolManager());
			installListeners(ciFrame.getSecondVueBean().getMouseToolManager());
			installListeners(ciFrame.getCompareVueBean().getMouseToolManager());
		}
		else
		{
			installListeners(getPerformer().getMouseToolManager());
		}

		// Create the rendering engine.
		updateRenderer();
	}

	/**
	 * Shortcut for accessing the currently active frame.
	 */
	private final VueFrame getFrame()
	{
		return viewModes.getFrame();
	}

	/**
	 * Shortcut for accessing the currently visible bean.
	 */
	private final VueBean getPerformer()
	{
		return viewModes.getPerformer();
	}

	/**
	 * Shortcut for accessing the currently visible markup bean.
	 */
	private final MarkupBean getMarkupBean()
	{
		return viewModes.getMarkupBean();
	}

	/**
	 * Shortcut for accessing the preview rendering engine.
	 */
	private final BaseViewer getRenderer()
	{
		return previewRenderer;
	}

	/**
	 * Updates the renderer for changed rendering parameters.
	 */
	public void refresh()
	{
		// The renderer is rebuilt first if the visible bean changed, so onDispose and refresh
		// below act on the renderer for the current bean.
		updateRenderer();
		getRenderer().onDispose();
		getRenderer().refresh();
	}

	/**
	 * Creates an appropriate renderer, if necessary.
	 */
	private void updateRenderer()
	{
		// Determine the bean that is providing the base view.
		VueBean aBean = getPerformer();

		// If the bean has changed, get rid of the old renderer.
		if ((previewRenderer != null) &&
			(aBean != previewRenderer.getVueBean()))
		{
			// The old renderer leaves the model listeners before it is disposed, so the
			// broadcaster does not keep notifying it.
			getFrame().getVueBroadcaster().removeModelListener(previewRenderer);
			previewRenderer.dispose();
			previewRenderer = null;
		}

		// Build a renderer if necessary.
		if (previewRenderer == null)
		{
			// Compare beans need a CompareRenderer. Every other bean gets a BufferedViewer.
			if (aBean instanceof CompareVueBean)
			{
				previewRenderer = new CompareRenderer(
					(CompareVueBean) aBean, this);
			}
			else
			{
				previewRenderer = new BufferedViewer(aBean, this);
			}

			// Add the model listener only when the renderer is built.
			getFrame().getVueBroadcaster().addModelListener(previewRenderer);
		}
	}

	/**
	 * Paints this window.
	 */
	public void paint(Graphics g)
	{
		// Nothing is drawn until showAt has set a preview range.
		if (previewRange != null)
		{
			Dimension size = getSize();

			RenderOptions renderOpts = getPerformer().getRenderOptions();
			renderOpts.setSource(previewRange);
			renderOpts.setDestination(new PAN_CtlRange(size));
			renderOpts.setFraction(-3);
			renderOpts.setComponent(this);

			try
			{
				// The cache is cleared on every paint, so the image follows the newest preview
				// range.
				getRenderer().invalidateCache();
				getRenderer().paint(g, renderOpts);
			}
			catch (InterruptedException e)
			{
				// Do nothing.
			}

			// Draw a frame around the rendered image.
			g.setColor(getPerformer().getBackground().equals(Color.black) ?
				Color.white : Color.black);
			// These two rectangles make a two-pixel border. It is inset by one because drawRect of
			// width w - 1 already covers w pixels.
			g.drawRect(0, 0, size.width - 1, size.height - 1);
			g.drawRect(0, 0, size.width - 2, size.height - 2);

			// Draw the markup, if it is enabled and visible.
			if (getPerformer().isMarkupModeEnabled() &&
				getPerformer().isMarkupVisible())
			{
				// Rotation and flip are set on a new options object built from renderOpts, not on
				// renderOpts itself.
				RenderOptions renderOpt2 = new RenderOptions(renderOpts);
				renderOpt2.setRotate(getMarkupBean().getRotationAngle());
				renderOpt2.setFlip(getMarkupBean().getFlip());
				getMarkupBean().renderOntoGraphics(g, renderOpt2);
			}
		}
	}

	/**
	 * Closes this window.
	 */
	public void close()
	{
		// Restore listeners.
		getFrame().getVueBroadcaster().removeViewListener(this);
		// The listener removal below mirrors the constructor and must test the same compare-view
		// condition.
		getFrame().getVueBroadcaster().removeModelListener(previewRenderer);
		if (getFrame().getActiveView() instanceof CompareInternalFrame)
		{
			CompareInternalFrame ciFrame = (CompareInternalFrame)
				getFrame().getActiveView();
			uninstallListeners(ciFrame.getFirstVueBean().getMouseToolManager());
			uninstallListeners(ciFrame.getSecondVueBean().getMouseToolManager());
			uninstallListeners(ciFrame.getCompareVueBean().getMouseToolManager());
		}
		else
		{
			uninstallListeners(getPerformer().getMouseToolManager());
		}

		// Restore markup mode.
		viewModes.restablishMarkupActionMode();

		// Get rid of the renderer.
		getRenderer().dispose();

		// Dispose of this window.
		dispose();
		// This re-enables the popup menu that the constructor turned off.
		getFrame().setPopupMenuEnabled(true);
	}

	/**
	 * Places this window with relation to a mouse event found by taking
	 * the location of its source and translating it into coordinates
	 * relative to the base view.
	 */
	private void moveToEvent(MouseEvent evt, boolean showWindow)
	{
		// Event coordinates are relative to the source, which may be any of the three compare
		// beans, so they are converted through screen space into the client area. For example, a
		// source at (300,200) with an event at (10,20) and a client area at (250,150) gives
		// (60,70).
		Component srcComp = (Component) evt.getSource();
		Point retPoint = srcComp.getLocationOnScreen();
		retPoint.x += evt.getX();
		retPoint.y += evt.getY();

		Point cliPoint = getPerformer().getClientArea().getLocationOnScreen();
		retPoint.x -= cliPoint.x;
		retPoint.y -= cliPoint.y;

		showAt(retPoint, showWindow);
	}

	/**
	 * Places relative to a point in the base view.
	 */
	public void showAt(Point retPoint, boolean showWindow)
	{
		// A drag (showWindow false) only moves a window that is already visible. After a release
		// has hidden the window, drags do nothing.
		if (!showWindow && !isVisible())
		{
			return;
		}

		// Detect screen anchor.
		Point scrAnchor = getPerformer().getClientArea().getLocationOnScreen();
		scrAnchor.x += retPoint.x;
		scrAnchor.y += retPoint.y;

		// Place this window.
		Dimension wndSize = this.getSize();
		// The window is centred on the point. An anchor at (400,300) with a 200x160 window gives
		// bounds starting at (300,220).
		setBounds(scrAnchor.x - wndSize.width / 2,
			scrAnchor.y - wndSize.height / 2, wndSize.width, wndSize.height);

		if (showWindow)
		{
			setVisible(true);
		}

		// Compute a pan range.
		PAN_CtlPoint minPoint = new PAN_CtlPoint(
			retPoint.x - wndSize.width / 2, retPoint.y - wndSize.height / 2, 0.0);
		PAN_CtlPoint maxPoint = new PAN_CtlPoint(
			retPoint.x + wndSize.width / 2, retPoint.y + wndSize.height / 2, 0.0);
		// The range is the window's pixel footprint around the point. The point (60,70) gives
		// (-40,-10) to (160,150).
		PAN_CtlRange panRange = new PAN_CtlRange(minPoint, maxPoint);

		// Compute the view extents for the pan range.
		getPerformer().computeViewExtents(panRange);

		// Shrink the range to magnify it.
		panRange.scale(0.3);
		// A 0.3 range drawn into the same window enlarges the view about 3.3 times.
		previewRange = panRange;

		// Paint.
		Graphics g = this.getGraphics();
		// The Graphics comes from getGraphics, so it is disposed here even if paint throws.
		try
		{
			paint(g);
		}
		finally
		{
			g.dispose();
		}

		// Publish state.
		viewModes.notifyModeState(new PAN_CtlPoint(retPoint.x, retPoint.y));
	}

	/**
	 * Handles mouse pressed events.
	 */
	public void mousePressed(MouseEvent evt)
	{
		// Events already consumed by another listener are ignored.
		if (evt.isConsumed())
		{
			return;
		}
		if (Util.isLeftButtonPressed(evt))
		{
			moveToEvent(evt, true);
			evt.consume();
		}
	}

	/**
	 * Handles mouse released events while the mode is active.
	 */
	public void mouseReleased(MouseEvent evt)
	{
		if (evt.isConsumed())
		{
			return;
		}
		// Any release hides the glass. A right-button release also leaves the mode, and every
		// release publishes a null point.
		this.setVisible(false);
		if (Util.isRightButtonPressed(evt))
		{
			viewModes.deactivateMagnifyGlass();
		}
		viewModes.notifyModeState(null);
		if (Util.isLeftButtonPressed(evt))
		{
			evt.consume();
		}
	}

	/**
	 * Handles mouse drag events while the mode is active.
	 */
	public void mouseDragged(MouseEvent evt)
	{
		if (evt.isConsumed())
		{
			return;
		}
		if (Util.isLeftButtonPressed(evt))
		{
			moveToEvent(evt, false);
			evt.consume();
		}
	}

	/**
	 * Handles mouse moved events while the mode is active.
	 */
	public void mouseMoved(MouseEvent evt)
	{
		if (evt.isConsumed())
		{
			return;
		}
		// Left-button events are consumed so the bean's other tools do not act while the glass is
		// in use.
		if (Util.isLeftButtonPressed(evt))
		{
			evt.consume();
		}
	}

	/**
	 * Handles mouse clicks while the mode is active.
	 */
	public void mouseClicked(MouseEvent evt)
	{
		if (evt.isConsumed())
		{
			return;
		}
		if (Util.isLeftButtonPressed(evt))
		{
			evt.consume();
		}
	}

	/**
	 * Handles mouse entered events while the mode is active.
	 */
	public void mouseEntered(MouseEvent evt)
	{
		if (evt.isConsumed())
		{
			return;
		}
		if (Util.isLeftButtonPressed(evt))
		{
			evt.consume();
		}
	}

	/**
	 * Handles mouse exited events while the mode is active.
	 */
	public void mouseExited(MouseEvent evt)
	{
		if (evt.isConsumed())
		{
			return;
		}
		if (Util.isLeftButtonPressed(evt))
		{
			evt.consume();
		}
	}

	/**
	 * Receives view notifications from the current frame.
	 */
	public void onViewEvent(VueEvent e)
	{
		if (e.getEvent() == VueEvent.ONVIEWCHANGED)
		{
			getRenderer().onDispose();
		}
	}

	/**
	 * Installs the proper listeners.
	 */
	private void installListeners(VueMouseToolManager mgr)
	{
		// Slot 3 must match the one used in uninstallListeners.
		mgr.setMouseListener(VueMouseToolManager.DEFAULT_LAYER, this);
		mgr.setMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, this);
	}

	/**
	 * Removes the listeners that were installed by this mode.
	 */
	private void uninstallListeners(VueMouseToolManager mgr)
	{
		mgr.removeMouseListener(VueMouseToolManager.DEFAULT_LAYER, this);
		mgr.removeMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, this);
	}

	/** The context which the mode operates on. */
	private final VueActionViewSpecialViewModes viewModes;

	/** The range to preview. */
	private PAN_CtlRange previewRange = null;

	/** The renderer used to depict this range. */
	private BaseViewer previewRenderer;
}
