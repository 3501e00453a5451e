package com.melsanor.vuebean;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Wheel handler that scrolls or zooms the owner bean's view extents; it registers itself on the
 * owner when constructed.
 */
public class DefaultWheelListener
        implements MouseWheelListener
{
    // The scrollbar controller which listener is attached to.
    private ScrollbarController scrollbarController;

    /**
     * Scale applied to the view extents on each wheel step: 1.2 one way,
     * 1/1.2 the other.
     */
    private static final double ZOOM_IN_FACTOR = 1.2;

    private static final double ZOOM_OUT_FACTOR = 1.0 / 1.2;

    // Fraction of the view height scrolled per wheel step.
    private static final double SCROLL_FRACTION = 0.02;

    /**
     * Constructor.
     */
    public DefaultWheelListener(ScrollbarController scrollbarController)
    {
        // can not add mouse wheel listener to null
        if (scrollbarController == null)
            throw new IllegalArgumentException("Attached VueGlassPane can not be null!!");

        this.scrollbarController = scrollbarController;
        // Each construction adds another registration on the owner.
        this.scrollbarController.getOwner().addMouseWheelListener(this);
    }

    private VueBean getVueBean()
    {
        return scrollbarController.getOwner();
    }

    /**
     * Invoked when the mouse wheel has been rotated.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // Return early if collaboration mode is locked.
        if (isCollaborationLocked())
            return;
        // Return early if walkthrough is active.
        if (isWalkthroughActive())
            return;

        int notches = e.getWheelRotation();
        boolean ctrl = e.isControlDown();

        // Get current view extents
        PAN_CtlRange range = getVueBean().getViewExtents();
        
        int filetype = getVueBean().getFileType();

        // For these file types the plain wheel scrolls vertically and the ctrl wheel zooms.
        if (filetype == 5 
            || filetype == 6
            || filetype == 3
            || filetype == 4)
        {
            if (!ctrl)
            {
                // Compute vertical translation
                double dy = -notches * (range.height() * SCROLL_FRACTION);
                PAN_CtlPoint offset = new PAN_CtlPoint(0.0, dy);
                range.offset(offset);
            }
            else
            {
                // A positive rotation scales by 1.2; a negative one scales by 1/1.2.
                if (notches > 0)
                    range.scale(ZOOM_IN_FACTOR);
                else if (notches < 0)
                    range.scale(ZOOM_OUT_FACTOR);
            }
        }
        else if (getVueBean().isContinuousScroll() && !ctrl && getVueBean().getPagesNumber() != 1)
        {
            // Here dy has the sign of the rotation; the view moves through scrollTo and returns
            // without calling handleViewExtents.
            double dy = notches * (range.height() * SCROLL_FRACTION);
            PAN_CtlPoint offset = new PAN_CtlPoint(range.min.x, range.min.y + dy);
            getVueBean().scrollTo(offset, true);
            return;
        }
        // Normal case, zoom
        else
        {
            if (notches > 0)
                range.scale(ZOOM_IN_FACTOR);
            else if (notches < 0)
                range.scale(ZOOM_OUT_FACTOR);
        }

        // Set the extents directly when the bean does not handle them.
        if (!getVueBean().handleViewExtents(range))
        {
            applyViewExtents(range);
        }
    }

    private void applyViewExtents(PAN_CtlRange range)
    {
        // 3D pages set extents on the 3D controller, 2D pages on the bean.
        if (getVueBean().is3dPage())
        {
            getVueBean().getController().get3DController()
                    .setViewExtents(range);
        }
        else
        {
            getVueBean().setViewExtents(range);
        }
    }

    /**
     * Checks if we are in collaboration mode and the viewer is locked or not
     * 
     * @return true if in collaborative mode and viewer is locked, false
     *         otherwise
     */
    protected boolean isCollaborationLocked()
    {
        CollaborationBean b = getVueBean().getCollaborationBean();
        if (b == null || !b.isInSession())
            return false;

        boolean controller = b.isController();
        boolean viewLocked = b.isViewLocked();
        // Only a participant who is not the controller is blocked while the view is locked; the
        // controller always keeps the wheel.
        return (controller ? false : viewLocked);
    }

    private boolean isWalkthroughActive()
    {
        // Walkthrough is checked only on 3D pages.
        if (!getVueBean().is3dPage())
            return false;

        return getVueBean().getController().get3DController()
                .getCamera().isWalkthrough();
    }
}
