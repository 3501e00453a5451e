package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.MouseEvent;

/**
 * MouseToolZoomDyn
 * 
 * Zoom by dragging up or down (like zoom wheel)
 * 
 * 
 */
public final class MouseToolZoomDyn extends MouseToolBase
{
	/**
	 * Constructor - store reference to view
	 */
	public MouseToolZoomDyn(VueFrame view)
	{
		super(view);
	}

	/**
	 * Process mouse drag. Zoom by the vertical motion.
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
		final PAN_CtlPoint ptTo = new PAN_CtlPoint(e.getPoint());
		// The zoom only updates after more than 5 pixels of motion, which limits how often the
		// view changes.
		if (getDistance(ptTo, getCurrentPoint()) > 5.0)
		{
			final PAN_CtlPoint ptFrom = new PAN_CtlPoint(getCurrentPoint());
			setCurrentPoint(ptTo);

			final double dY = ptTo.y;
			// Dragging down grows the extents, which zooms out. Dragging up zooms in.
			final double dZoom = dY > ptFrom.y ? 1.0 : -1.0;

			final PAN_CtlRange extView = getView().getViewExtents(null);

			// With x set to 0, dRadius is the world length of the vertical motion only.
			ptFrom.x = 0.0;
			ptTo.x = 0.0;
			final PAN_CtlPoint ptFromWorld = getView().clientToWorld(ptFrom, ptFrom);

			final double dRadius = getView().clientToWorld(ptTo, ptTo).offset(ptFromWorld).norm();
			extView.expandAdd(dZoom * dRadius);

			final double dZoomScale = getView().getZoom(extView);
			// Extents that round to a zoom below 1 are rejected, which limits zooming.
			if ((int) (dZoomScale + 0.5) > 0)
			{
				getView().setViewExtents(extView);
			}

			setDragging(true);
			updateCursor(MouseEvent.MOUSE_DRAGGED);
		}

		// Consume event
		e.consume();
	}

	/**
	 * Process mouse release
	 */
	public void mouseReleased(MouseEvent e)
	{
		if (e.isConsumed() || isSuspended())
		{
			return;
		}
		// Only allow zoom on left button
		if (Util.isLeftButtonPressed(e))
		{
			setDragging(false);
		}
		super.mouseReleased(e);
	}
}
