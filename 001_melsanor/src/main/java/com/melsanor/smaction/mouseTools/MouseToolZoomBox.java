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
 * Zooms the view to a rectangle dragged with the left button.
 */
public final class MouseToolZoomBox extends MouseToolBase implements
        VueViewListener
{
    /**
     * Constructs an instance using the specified frame.
     */
    public MouseToolZoomBox(VueFrame vueFrame)
    {
        super(vueFrame);
    }

    /**
     * Override for mousePressed event.
     */
    public void mousePressed(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (isSuspended())
        { return; }

        if (!Util.isLeftButtonPressed(mouseEvent))
        { return; }

        super.mousePressed(mouseEvent);
        return;
    }

    public void mouseDragged(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (isSuspended())
        { return; }

        if (!Util.isLeftButtonPressed(mouseEvent))
        { return; }
        PAN_CtlPoint begPt = new PAN_CtlPoint(getLastPoint());
        PAN_CtlPoint curPt = new PAN_CtlPoint(mouseEvent.getPoint());
        setLastPoint(curPt);

        // Redraws the rectangle only when the mouse has moved.
        if (!curPt.equals(begPt))
        {
            drawDragRect(begPt, curPt);
            updateCursor(506);
        }

        mouseEvent.consume();
    }

    public void mouseReleased(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        { return; }

        if (isSuspended())
        { return; }

        if (Util.isLeftButtonPressed(mouseEvent))
        {
            // The release is consumed only when the drag was long enough to zoom.
            if (applyBoxZoom(mouseEvent))
            {
                mouseEvent.consume();
            }
        }

        super.mouseReleased(mouseEvent);
    }


    // Redraws the drag rectangle when the frame's screen is repainted.
    public synchronized void onViewEvent(VueEvent vueEvent)
    {
        //  We don't respond to events otherwise.
        if (getDragDistance() <= 0)
            { return; }

        //  Only respond to repaint events from our frame.
        if ((vueEvent.getEvent() != VueEvent.ONENDPAINT) ||
            (vueEvent.getSource() != getFrame()))
        {
            return;
        }

        try
        {
            // A null start point is passed on repaint events from this frame.
            drawDragRect((PAN_CtlPoint) null, getLastPoint());
        }
        catch (Throwable t)
        {
            Messages.debugMsg(10, "Error in drawDragRect", t);
        }
        return;
    }

    /**
     * Zooms the view to the dragged box.
     * @param mouseEvent The release event.
     * @return True if the drag was long enough to be handled, false for a simple click.
     */
    private boolean applyBoxZoom(MouseEvent mouseEvent)
    {
        boolean zoomed = false;

        //  Cancel if it is a simple click.
        if (getDragDistance() <= 5.0)
            { return (zoomed); }

        PAN_CtlPoint endPt = new PAN_CtlPoint(mouseEvent.getPoint());

        //  Create a box in window coordinates and normalize it.
        PAN_CtlRange range = new PAN_CtlRange(getStartPoint(), getLastPoint());
        // Normalizes so width and height are positive whatever the drag direction.
        range.normalize();

        //  Don't zoom if we have a very small box.
        if (range.width() <= 5.0 ||
            range.height() <= 5.0)
        {
            //  Redraw the drag rectangle instead.
            drawDragRect(getStartPoint(), getLastPoint());
        }
        else
        {
            PAN_CtlRange box2 = new PAN_CtlRange(getFrame().getActiveBean().getClientRectEx());

            //  Compose a box to zoom to.
            double scaleFactor = Math.max(range.width() / box2.width(),
                                          range.height() / box2.height());

            //  Start with the current view.
            box2 = get3DController().getViewExtents(null);

            //  Scale it up or down as required.
            box2.scale(scaleFactor);

            //  Translate the box to the center of the zoom box.
            PAN_CtlPoint newCenter = range.center();
            // A depth of 0.5 is used for the client to world mapping of the box centre.
            newCenter.z = 0.5;

            newCenter = get3DController().clientToWorld(newCenter, newCenter);
            box2.moveTo(newCenter);

            get3DController().centerToViewExtents(box2);

            //  Set the new center.
            get3DController().recenter(newCenter, true);
        }

        //  Reset our drag point.
        getLastPoint().setPoint(getStartPoint());

        //  Return success.
        zoomed = true;

        return (zoomed);
    }
}
