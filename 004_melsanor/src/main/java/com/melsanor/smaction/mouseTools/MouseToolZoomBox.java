package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.MouseEvent;

/**
 * MouseToolZoomBox
 * 
 * Zoom to boxed region.
 * 
 * 
 */
public final class MouseToolZoomBox extends MouseToolBase implements VueViewListener
{
	/**
	 * Constructor - store reference to view
	 */
	public MouseToolZoomBox(VueFrame view)
	{
		super(view);
	}

	/**
	 * Handle the button press. Anchor the zoom box
	 */
	public void mousePressed(MouseEvent e)
	{
		if (e.isConsumed() || isSuspended())
		{
			return;
		}
		// Only allow zoom on left button
		if (!Util.isLeftButtonPressed(e))
		{
			return;
		}

		super.mousePressed(e);
	}

	/**
	 * Process mouse drag. Update the zoom box.
	 */
	public void mouseDragged(MouseEvent e)
	{
		if (e.isConsumed() || isSuspended())
		{
			return;
		}
		// Only allow zoom on left button
		if (!Util.isLeftButtonPressed(e))
		{
			return;
		}

		final PAN_CtlPoint ptFrom = new PAN_CtlPoint(getCurrentPoint());
		final PAN_CtlPoint ptTo = new PAN_CtlPoint(e.getPoint());

		setCurrentPoint(ptTo);

		// Don't draw if no motion
		if (!ptTo.equals(ptFrom))
		{
			drawDragRect(ptFrom, ptTo);
			updateCursor(MouseEvent.MOUSE_DRAGGED);
		}

		// Consume event
		e.consume();
	}

	/**
	 * Handle button release. Compute zoom value and zoom to recentered extents.
	 */
	public void mouseReleased(MouseEvent e)
	{
		if (e.isConsumed() || isSuspended())
		{
			return;
		}
		// Only allow zoom on left button
		if (Util.isLeftButtonPressed(e) && zoomToRect(e))
		{
			e.consume();
		}
		super.mouseReleased(e);
	}

	/**
	 * While dragging, redraw the rectangle on view event 3011 from our frame.
	 */
	public synchronized void onViewEvent(VueEvent ev)
	{
		// Redraw happens only during a drag, and only for event 3011 raised by this tool's frame.
		if (getDragDistance() > 0.0 && ev.getEvent() == VueEvent.ONENDPAINT && ev.getSource() == getFrame())
		{
			try
			{
				drawDragRect(null, getCurrentPoint());
			}
			catch (Throwable e)
			{
				Messages.debugMsg(10, "Error in drawDragRect", e);
			}
		}
	}

	/**
	 * Set the view extents to the marked zoom box.
	 */
	private boolean zoomToRect(MouseEvent e)
	{
		// Drags of 5 pixels or less count as clicks and are not consumed.
		if (getDragDistance() > 5.0)
		{
			final PAN_CtlPoint ptEnd = new PAN_CtlPoint(e.getPoint());
			final PAN_CtlRange extMark = new PAN_CtlRange(getStartPoint(), getCurrentPoint());
			// Normalizing orders the corners, so dragging in any direction gives a positive width
			// and height.
			extMark.normalize();

			// If marked region is valid, zoom to it,
			// centered on the zoom box center.
			if (extMark.width() > 5.0 && extMark.height() > 5.0)
			{
				final PAN_CtlRange extClient = new PAN_CtlRange(getFrame().getClientRectEx());
				// The larger ratio is used so the whole box fits. A 200x100 box in an 800x600
				// client scales the view by 0.25.
				final double dScale = Math.max(extMark.width() / extClient.width(), extMark.height() / extClient.height());

				final PAN_CtlRange extView = getView().getViewExtents(null);
				extView.scale(dScale);

				final PAN_CtlPoint ptCenter = extMark.center();
				// Depth 0.5 is used when converting the box center from client to world
				// coordinates.
				ptCenter.z = 0.5;
				final PAN_CtlPoint ptWorld = getView().clientToWorld(ptCenter, ptCenter);
				extView.moveTo(ptWorld);
				getView().centerToViewExtents(extView);
				getView().recenter(ptWorld, true);
			}
			else
			{
				// A box that is too thin gets no zoom; the rectangle is drawn again, presumably to
				// erase it.
				drawDragRect(getStartPoint(), getCurrentPoint());
			}
			// The current point is reset to the start point so no leftover drag state remains.
			getCurrentPoint().setPoint(getStartPoint());
		}
		else
		{
			// Tool was just clicked, do nothing
			return false;
		}
		return true;
	}
}
