package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.MouseEvent;

/**
 * Support for dynamic zooming. Clicking and changing the vertical position of
 * the mouse lets you zoom in or out.
 */
public final class MouseToolZoomDyn extends MouseToolBase
{
    /**
     * Constructs an instance using the specified frame.
     */
    public MouseToolZoomDyn(VueFrame vueFrame)
    {
        super(vueFrame);
    }

    // Override for mouseDrag event.
    public void mouseDragged(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (isSuspended())
        { return; }

        if (!Util.isLeftButtonPressed(mouseEvent))
        { return; }

        //  Do we need to dynamically zoom?
        PAN_CtlPoint begPt, curPt = new PAN_CtlPoint(mouseEvent.getPoint());
        // Movements of 5 pixels or less are ignored and accumulate.
        if (distance(curPt, getLastPoint()) > 5.0)
        {
            //  Yes we do. Protect ourself by saving the beginning point.
            begPt = new PAN_CtlPoint(getLastPoint());

            //  Set up the new starting point.
            setLastPoint(curPt);

            // Dragging down gives positive expansion, which zooms out; dragging up zooms in.
            double zoomFactor = curPt.y > begPt.y ? 1.0 : -1.0;

            //  Go to world to keep zoom within model tolerences. Only the Y values
            //  are used.
            PAN_CtlRange range = get3DController().getViewExtents(null);
            // X is zeroed so only vertical motion sets the zoom distance.
            begPt.x = 0.0;
            curPt.x = 0.0;

            //  Translate to the old position.
            PAN_CtlPoint offset = get3DController().clientToWorld(begPt, begPt);

            //  Expand by the distance between the two points.
            PAN_CtlPoint world = get3DController().clientToWorld(curPt, curPt);
            zoomFactor *= world.offset(offset).norm();

            range.expandAdd(zoomFactor);

            //  Make sure we'll be able to see something.
            int zoom = (int) (get3DController().getZoom(range) + 0.5);

            // The new extents are applied only if the rounded zoom stays positive.
            if (zoom > 0)
            {
                get3DController().setViewExtents(range);
            }

            setDragging(true);

            updateCursor(506);
        }

        mouseEvent.consume();
    }

    // Override for mouseRelease event.
    public void mouseReleased(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (isSuspended())
        { return; }

        if (Util.isLeftButtonPressed(mouseEvent))
        {
            setDragging(false);
        }

        super.mouseReleased(mouseEvent);
    }
}
