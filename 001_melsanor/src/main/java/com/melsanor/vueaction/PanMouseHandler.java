package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Mode which intercepts mouse events and uses them to pan the base view.
 */
class PanMouseHandler
	implements SpecialViewMode, MouseListener, MouseMotionListener
{
	/** Default constructor. */
	public PanMouseHandler(VueActionViewSpecialViewModes aViewModes)
	{
		viewModes = aViewModes;

		// Remove the markup mode.
		viewModes.removeMarkupActionMode();

		// Set the cursor and register listeners.
		activatePanMode();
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
	 * Marks this action as starting.
	 */
	private final void activatePanMode()
	{
		// Set the pan cursor.
		Cursor panCursor = new Cursor(Cursor.MOVE_CURSOR);
		// The move cursor goes on the active view. close passes null to restore the default.
		getFrame().getActiveView().setClientCursor(panCursor);

		// Register listeners.
		if (getFrame().getActiveView() instanceof CompareInternalFrame)
		{
			CompareInternalFrame ciFrame = (CompareInternalFrame)
				getFrame().getActiveView();
			// In a compare view all three beans get the listeners. close repeats this test to
			// remove them.
			installListeners(ciFrame.getFirstVueBean().getMouseToolManager());
			installListeners(ciFrame.getSecondVueBean().getMouseToolManager());
			installListeners(ciFrame.getCompareVueBean().getMouseToolManager());
		}
		else
		{
			installListeners(getPerformer().getMouseToolManager());
		}
	}

	/**
	 * Closes this mode.
	 */
	public void close()
	{
		// Restore the normal cursor.
		getFrame().getActiveView().setClientCursor((Cursor) null);

		// Un-register listeners.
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
	}

	/**
	 * Does nothing in this mode.
	 */
	public void showAt(Point aPoint, boolean showWindow)
	{
		// Do nothing intentionally.
	}

	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.SpecialViewMode#refresh()
	 */
	public void refresh()
	{
		// Do nothing intentionally.
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.SpecialViewMode#repaint()
	 */
	public void repaint()
	{
		// Do nothing intentionally.
	}

	/**
	 * Handles mouse pressed events.
	 */
	public void mousePressed(MouseEvent evt)
	{
		if (evt.isConsumed())
		{
			return;
		}
		if (Util.isLeftButtonPressed(evt))
		{
			// The press point is mapped from pixels to world units using the current extents,
			// client rect and page size. Later drags measure against this world point.
			dragStart = new PAN_CtlPoint(evt.getX(), evt.getY(), 0.0);
			coordinateMapper.assignClipRange(getPerformer().getViewExtents());
			PAN_CtlRange clientRect = new PAN_CtlRange(
				getPerformer().getClientRect());
			coordinateMapper.setViewRange(clientRect);
			coordinateMapper.setPageSize(getPerformer().getPageSize());
			coordinateMapper.mapToWorld(dragStart);
			dragging = true;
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
		// Any release clears dragging, so drags without a new left press do not pan.
		dragging = false;
		if (Util.isRightButtonPressed(evt))
		{
			viewModes.deactivatePan();
		}
		else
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
		// Drags that did not start with a left press are ignored.
		if (dragging)
		{
			PAN_CtlRange viewExtents = getPerformer().getViewExtents();
			
			if (viewExtents != null)
			{
				PAN_CtlPoint panPoint = new PAN_CtlPoint(evt.getX(), evt.getY(), 0.0);
				// The mapping is rebuilt from the extents as they are now, after earlier panTo
				// calls, so the cursor maps into the moved view.
				coordinateMapper.assignClipRange(getPerformer().getViewExtents());
				coordinateMapper.setViewRange(new PAN_CtlRange(getPerformer().getClientRect()));
				coordinateMapper.setPageSize(getPerformer().getPageSize());
				coordinateMapper.mapToWorld(panPoint);
				
				// Shifting the extents by start minus current keeps the grabbed world point under
				// the cursor. If the start x is 100 and the cursor now maps to 90, the extents
				// move by +10.
				double xOffset = dragStart.x - panPoint.x;
				double yOffset = dragStart.y - panPoint.y;
				viewExtents.offsetX(xOffset);
				viewExtents.offsetY(yOffset);
				getPerformer().panTo(viewExtents);
			}
			evt.consume();
		}
	}

	/**
	 * Handles mouse moved events while the mode is active.
	 */
	public void mouseMoved(MouseEvent evt)
	{
		// Do nothing intentionally.
	}

	/**
	 * Handles mouse clicks while the mode is active.
	 */
	public void mouseClicked(MouseEvent evt)
	{
		// Do nothing intentionally.
	}

	/**
	 * Handles mouse entered events while the mode is active.
	 */
	public void mouseEntered(MouseEvent evt)
	{
		// Do nothing intentionally.
	}

	/**
	 * Handles mouse exited events while the mode is active.
	 */
	public void mouseExited(MouseEvent evt)
	{

		// Do nothing intentionally.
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

	/** Translates coordinates between pixels and world units. */
	private final ViewportTransform coordinateMapper = new ViewportTransform();

	/** Indicates whether a pan is in progress. */
	private boolean dragging = false;

	/** The start point of a pan. */
	private PAN_CtlPoint dragStart = null;
}
