/*
 * Offers the zoom commands for the active view: zoom in and out by a fixed factor, fit to width,
 * height or both, full resolution, return to the previous extents, and a zoom box. Zoom in and out
 * scale the performer's view extents. Previous pops the main performer's extents stack and applies
 * the result to the active view's bean. File and view events drive enablement: the whole action
 * needs file info, Previous needs more than one stacked extent, and a compare view of two
 * different file types switches the action off.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CButtonMenu;

public class VueActionViewZoom extends com.melsanor.vueaction.VueActionMultiMenu
{

    protected static final int ZOOM_IN_CHOICE = 0;
    protected static final int ZOOM_OUT_CHOICE = 1;
    protected static final int FIT_BOTH_CHOICE = 2;
    protected static final int PREVIOUS_CHOICE = 3;
    protected static final int FULL_RES_CHOICE = 4;
    protected static final int FIT_VER_CHOICE = 5;
    protected static final int FIT_HOR_CHOICE = 6;
    protected static final int ZOOM_BOX_CHOICE = 7;
    /**
     * Index into RESOURCE_KEYS used as a button popup's default item; it points at the zoom-box
     * entry.
     */
    private static final int DEFAULT_ITEM_INDEX = 7;
    private static final java.lang.String RESOURCE_KEYS[] = { "VIEW_ZOOM_IN", "VIEW_ZOOM_OUT", "VIEW_ZOOM_FIT_BOTH", "VIEW_ZOOM_PREV", "VIEW_ZOOM_FULL", "VIEW_ZOOM_FIT_VER", "VIEW_ZOOM_FIT_HOR", "VIEW_ZOOM_BOX"};
    /**
     * Parallel to RESOURCE_KEYS; only the fit-both, previous and fit-horizontal positions carry a
     * right-menu key, and the rest are null.
     */
    private static final java.lang.String RIGHT_MENU_KEYS[] = { null, null, "RMB_ZOOM_FIT", "RMB_ZOOM_PREV", null, null, "RMB_ZOOM_PAGE_WIDTH", null};
    private static final java.lang.String ITEM_NAMES[] = { "In", "Out", "FitBoth", "Previous", "FullRes", "FitHoriz", "FitVer", "ZoomBox"};
    private static final double ZOOM_IN_FACTOR = 1.5D;
    private static final double ZOOM_OUT_FACTOR = 0.66666666666666663D;

    public VueActionViewZoom()
    {
        // The same RESOURCE_KEYS array is passed for both the memory keys and the menu keys.
        this(null, null, null, com.melsanor.vueaction.VueActionViewZoom.RESOURCE_KEYS, com.melsanor.vueaction.VueActionViewZoom.RESOURCE_KEYS, com.melsanor.vueaction.VueActionViewZoom.RIGHT_MENU_KEYS, com.melsanor.vueaction.VueActionViewZoom.ITEM_NAMES);
    }

    protected VueActionViewZoom(java.lang.String ACTION_KEY)
    {
        this(ACTION_KEY, null, null, com.melsanor.vueaction.VueActionViewZoom.RESOURCE_KEYS, com.melsanor.vueaction.VueActionViewZoom.RESOURCE_KEYS, com.melsanor.vueaction.VueActionViewZoom.RIGHT_MENU_KEYS, com.melsanor.vueaction.VueActionViewZoom.ITEM_NAMES);
    }

    protected VueActionViewZoom(java.lang.String ACTION_KEY, java.lang.String EXEC_IDs, java.lang.String ICON_PATH, java.lang.String MEM_KEYS[], java.lang.String MENU_KEYS[], java.lang.String RIGHT_MENU_KEYS[], java.lang.String MENU_TEXT_LABELS[])
    {
        super(ACTION_KEY, EXEC_IDs, ICON_PATH, MEM_KEYS, MENU_KEYS, RIGHT_MENU_KEYS, MENU_TEXT_LABELS);
        // The items are plain commands, with no checkboxes and no mutual exclusion.
        setExclusion(false);
        setCheckboxes(false);
        setItemView((byte)0, 3);
        setViewListener(true);
        setCollaborationEventListener(true);
    }

    public void addViewToContext(java.lang.Object VIEW, java.lang.String CTX_KEY)
    {
        super.addViewToContext(VIEW, CTX_KEY);
        if(VIEW instanceof CButtonMenu)
        {
            CButtonMenu button = (CButtonMenu)VIEW;
            // A button menu opens with zoom box as its default item.
            setButtonPopupDefaultItem(button, com.melsanor.vueaction.VueActionViewZoom.RESOURCE_KEYS[DEFAULT_ITEM_INDEX]);
        }
    }

    protected void setZoomPrevEnabled()
    {
        boolean enabled = false;
        try
        {
            // Reads the main performer's stack, not the active one; any throwable here, such as a
            // missing performer, leaves Previous disabled.
            java.util.Stack extents = getMainPerformer().getExtentsStack();
            // Two entries are needed because zoomToPrevious discards the top entry and applies the
            // one below it.
            enabled = extents.size() > 1;
        }
        catch(java.lang.Throwable exc)
        {
            com.melsanor.util.Messages.debugMsg("Disabling zoom previous", exc);
        }
        setZoomPrevEnabled(enabled);
    }

    protected void setZoomPrevEnabled(boolean enabled)
    {
        setEnabledChoice(PREVIOUS_CHOICE, enabled);
    }

    public void choiceAction(int num)
    {
        switch(num)
        {
        // Zoom out passes 1.5 to PAN_CtlRange.scale and zoom in passes its reciprocal, about
        // 0.667, so one of each gives an overall factor of 1.5 × 0.667 ≈ 1.
        case ZOOM_OUT_CHOICE:
            zoomByFactor(1.5D);
            break;

        case ZOOM_IN_CHOICE:
            zoomByFactor(0.66666666666666663D);
            break;

        case FULL_RES_CHOICE:
            zoomToFullRes();
            break;

        case PREVIOUS_CHOICE:
            zoomToPrevious();
            break;

        case FIT_BOTH_CHOICE:
            zoomToFit(true, true);
            break;

        case FIT_HOR_CHOICE:
            zoomToFit(true, false);
            break;

        case FIT_VER_CHOICE:
            zoomToFit(false, true);
            break;

        case ZOOM_BOX_CHOICE:
            // Zoom box restores the performer's default mouse listeners in the default layer.
            restoreDefaultMouseTool();
            break;

        default:
            break;
        }
    }

    private void zoomByFactor(double factor)
    {
        // The extents are fetched, scaled in place and set back on the same performer.
        com.melsanor.core.PAN_CtlRange extents = getPerformer().getViewExtents();
        extents.scale(factor);
        getPerformer().setViewExtents(extents);
    }

    private void zoomToFullRes()
    {
        com.melsanor.core.PAN_CtlFileInfo info = getPerformer().getFileInfo();
        // A type 2 file shows its whole page size as the extents; any other file is set to a zoom
        // of 100.
        if(info.getType() == 2)
        {
            getPerformer().setViewExtents(info.getPageSize());
        } else
        {
            java.awt.Rectangle oldClientRect = getPerformer().getClientRect();
            getPerformer().setZoom(100D);
            // If the first setZoom changed the client rectangle, the zoom is applied once more
            // against the new client area.
            if(!oldClientRect.equals(getPerformer().getClientRect()))
                getPerformer().setZoom(100D);
        }
    }

    private void zoomToPrevious()
    {
        try
        {
            java.util.Stack extentsStack = getMainPerformer().getExtentsStack();
            // The top entry is discarded and the one beneath it is applied; with fewer than two
            // entries, EmptyStackException is caught and only logged.
            extentsStack.pop();
            com.melsanor.core.PAN_CtlRange extents = (com.melsanor.core.PAN_CtlRange)extentsStack.pop();
            try
            {
                // The extents go to the active view's bean, not to the main performer whose stack
                // was read; a null anywhere in that chain is logged and ignored.
                getFrame().getActiveView().getVueBean().setViewExtents(extents);
            }
            catch(java.lang.NullPointerException npe)
            {
                com.melsanor.util.Messages.debugMsg(new StringBuffer().append("Null Pointer handled in VueActionVieZoom lin 229").append(npe).toString());
            }
        }
        catch(java.util.EmptyStackException ese)
        {
            com.melsanor.util.Messages.debugMsg("Exception in zom previous", ese);
        }
    }

    private void zoomToFit(boolean horizontal, boolean vertical)
    {
        // With both flags false nothing happens; 3D pages use the 3D controller's fit, which takes
        // no axis flags.
        if(horizontal || vertical)
            if(getPerformer().is3dPage())
                getPerformer().getController().get3DController().zoomFit();
            else
                getPerformer().getController().zoomFit(horizontal, vertical);
    }

    private void restoreDefaultMouseTool()
    {
        com.melsanor.vuebean.VueMouseToolManager manager = getPerformer().getMouseToolManager();
        manager.setMouseListener(com.melsanor.vuebean.VueMouseToolManager.DEFAULT_LAYER, getPerformer().getDefaultMouseListener());
        manager.setMouseMotionListener(com.melsanor.vuebean.VueMouseToolManager.DEFAULT_LAYER, getPerformer().getDefaultMouseMotionListener());
    }

    public void onViewEvent(com.melsanor.vuebean.event.VueEvent event)
    {
        // On view event ONVIEWEXTENTS enablement is re-evaluated. A compare bean with missing or mismatched
        // file types leaves the current state as it is.
        if(event.getEvent() == com.melsanor.vuebean.event.VueEvent.ONVIEWEXTENTS)
        {
            java.lang.Object source = event.getSource();
            boolean enable = true;
            if((getFrame().getActiveView() instanceof com.melsanor.vueframe.CompareInternalFrame) && (source instanceof com.melsanor.vuebean.VueBean))
            {
                com.melsanor.vueframe.CompareInternalFrame compareFrame = (com.melsanor.vueframe.CompareInternalFrame)getFrame().getActiveView();
                if(source == compareFrame.getCompareVueBean())
                {
                    com.melsanor.core.PAN_CtlFileInfo file1 = compareFrame.getFirstVueBean().getFileInfo();
                    com.melsanor.core.PAN_CtlFileInfo file2 = compareFrame.getSecondVueBean().getFileInfo();
                    if(file1 == null || file2 == null || file1.getType() != file2.getType())
                        enable = false;
                }
            }
            if(enable)
                setEnabledByCurrentState();
        }
    }

    public void onFileEvent(com.melsanor.vuebean.event.VueEvent event)
    {
        switch(event.getEvent())
        {
        default:
            break;

        case com.melsanor.vuebean.event.VueEvent.ONACTIVEVIEW:
            java.lang.Object source = event.getSource();
            boolean enable = true;
            com.melsanor.vueframe.AbstractInternalFrame currFrame = getFrame().getActiveView();
            if((currFrame instanceof com.melsanor.vueframe.CompareInternalFrame) && (source instanceof com.melsanor.vuebean.VueBean))
            {
                com.melsanor.vueframe.CompareInternalFrame compareFrame = (com.melsanor.vueframe.CompareInternalFrame)currFrame;
                com.melsanor.vuebean.VueBean VB1 = compareFrame.getFirstVueBean();
                com.melsanor.vuebean.VueBean VB2 = compareFrame.getSecondVueBean();
                // Only events from the compare bean are checked. When the first and second beans
                // hold different file types, the whole action and Previous are disabled and the
                // usual re-evaluation is skipped.
                if(source == compareFrame.getCompareVueBean() && VB2.getFileInfo().getType() != VB1.getFileInfo().getType())
                {
                    enable = false;
                    setEnabled(false);
                    setZoomPrevEnabled(false);
                }
            }
            if(enable)
                setEnabledByCurrentState();
            break;

        case com.melsanor.vuebean.event.VueEvent.ONSETTINGFILE:
        case com.melsanor.vuebean.event.VueEvent.ONCLOSEFILE:
            // Switching or closing a file disables every item until the next active-view event.
            setEnabled(false);
            break;
        }
    }

    protected void enableAll()
    {
        // The action is enabled whenever the performer has file info; Previous is then decided
        // separately from the depth of the extents stack.
        setEnabled(getPerformer().getFileInfo() != null);
        setZoomPrevEnabled();
    }
}
