package com.melsanor.mrkaction;

import com.melsanor.gui.CChangeListener;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.Measure3DDialog;
import com.melsanor.smaction.dialogs.MeasureDialog;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.awt.Graphics;
import java.util.EventObject;

/**
 * Action for opening a measure 3D dialog to do measures on 3d entities.
 * The measure mode is selected from a menu.
 */
public class MrkAction3DMeasure extends MrkActionMultiMenu
        implements CChangeListener, com.melsanor.vueframe.hotspot.HotSpotListener
{
    //properties
    private static final String markupMeasurementKey = "MARKUP_MEASUREMENT";
    /**
     * Index 0 is the "Measure" item; indices 1 to 5 map to dialog modes 0 to 4, so menu index =
     * dialog mode + 1 throughout this class.
     */
    private static final String[] menuKeys = { "ENTITIES_MEASURE_3D", "SMVIEW_MEASURE_DISTANCE", "SMVIEW_MEASURE_ANGLE",
            "SMVIEW_MEASURE_ARC", "SMVIEW_MEASURE_MINDISTANCE", "SMVIEW_MEASURE_VERTEX" };
    private static final String[] menuLabels = { "Measure", "Distance", "Angle", "Arc", "MinDistance", "Vertex" };

    //members
    private Measure3DDialog dialog = null;
    /**
     * Dialog mode, not menu index, saved when the dialog closes so that choosing "Measure" reopens
     * it on the same mode.
     */
    private int lastChoice = 0;

    /**
     * Registers this action for view, markup and model events.
     */
    public MrkAction3DMeasure()
    {
        // Arrays are passed in parallel: menuKeys[i] and menuLabels[i] describe the same menu
        // item, so both must keep the same length and order.
        super(markupMeasurementKey, null, null, menuKeys, menuLabels);
        setCheckboxes(true);
        setViewListener(true);
        setMarkupListener(true);
        setModelListener(true);
    }

    /**
     * Close the dialog and update the enabled state on file events.
     */
    @Override
    public void onFileEvent(VueEvent event)
    {
        super.onFileEvent(event);

        switch (event.getEvent())
        {
        case VueEvent.ONACTIVEVIEW:

            //disable the action in walkthrough mode
            boolean bWalkthrough = (getMarkupBean() != null && Boolean.TRUE
                    .equals(getMarkupBean().getProperty("WALKTHROUGH")));
            if (bWalkthrough)
            {
                setEnabled(false);
            }
            break;

        case 6:
        case 19:
            closeOpenDialog();
            setEnabled(false);
            break;
        case 18:
            if (getMarkupBean() == null)
                setEnabled(false);
            else
                setEnabled(true);
            closeOpenDialog();
            break;
        default:
            ;
        }
    }

    /**
     * Select the appropriate measure mode.
     * @param mode int  the index of the mode to set.
     */
    @Override
    public void choiceAction(int mode)
    {
        // Read once before any menu state changes, so both the open and the reselect paths use the
        // same lock state.
        boolean isClbAndViewLocked = isInClbModeAndViewLocked();
        if (getChoice(mode))
        {
            // Choosing "Measure" itself reopens the last mode and checks its item; lastChoice 2
            // checks menu item 3.
            if (mode == 0)
            {
                openDialog(isClbAndViewLocked, lastChoice);
                setChoice(lastChoice + 1, true);
            }
            else
            {
                // Menu item 3 ("Arc") opens dialog mode 2.
                openDialog(isClbAndViewLocked, mode - 1);
            }
        }
        else
        {
            //turn off the last selected menu item
            setChoice(dialog.getSelectedIndex() + 1, false);
            // Unchecking "Measure" or the mode already shown closes the dialog; unchecking another
            // mode switches the dialog to it.
            if (mode == 0 || mode == (dialog.getSelectedIndex() + 1))
            {
                closeOpenDialog();
            }
            else
            {
                dialog.setSelectedIndex(mode - 1, isClbAndViewLocked);
            }
        }
    } //end choiceAction

    /**
     * open the correct dialog.
     * @param mode int
     */
    private void openDialog(boolean isClb, int mode)
    {
        // The hot spot listener is added only when the dialog is created and removed in
        // onDialogClosing, so a reused dialog does not register twice.
        if (dialog == null)
        {
            dialog = new Measure3DDialog(getFrame());
            addDialogListener(dialog);
            dialog.addChangeListener(this);

            HotSpotManager hsm = getHotSpotManager();
            if (hsm != null)
            {
                hsm.addHotSpotListener(this);
            }
            dialog.open(isClb, mode);
        }
        else
        {
            dialog.setSelectedIndex(mode, isClb);
            if (!dialog.isShowing())
            {
                dialog.show();
            }
        }
        // The operation is reported as started on every open or reshow, with this action's feature
        // number.
        notifyOperationChanged(2, getFeature());
        setChoice(0, true);

    } //end openDialog

    /**
     * Invoked by dialog when user selects close (via 'x' or by
     * pressing close button).  If close is accepted, dialog
     * will be closed. Otherwise, it will be left open.
     */
    @Override
    protected void onDialogClosing()
    {
        MarkupBean mb = getMarkupBean();
        // If an entity is still being created ('A' mode), creation is aborted before the dialog
        // goes away.
        if (mb != null && mb.getActionMode() == 'A')
        {
            mb.entityCreationAborted();
        }

        //remember and deselect the last choice
        this.lastChoice = dialog.getSelectedIndex();
        setChoice((this.lastChoice + 1), false); //deselct from menu
        setChoice(0, false); //deselect the "Measure" menu item

        //stop listening for hot spot events
        HotSpotManager hsm = getHotSpotManager();
        if (hsm != null)
        {
            hsm.removeHotSpotListener(this);
        }

        // Clearing the reference makes the next openDialog build a new dialog and re-register its
        // listeners.
        dialog = null;
        notifyOperationChanged(3, getFeature());
    }

    /**
     * Close the open dialog.
     */
    private void closeOpenDialog()
    {
        if (dialog != null)
        {
            dialog.close();
        }
    }

    /**
     * Called by dialog when entity selection changes via a new dialog
     * selection or markup selection change.
     * @param event EventObject
     */
    @Override
    public void stateChanged(EventObject event)
    {
        if (dialog != null)
        {
            //ensure no other choices are selected
            for (int i = 1; i < menuLabels.length; i++)
            {
                setChoice(i, false);
            }

            //pass event on to dialog
            dialog.stateChanged(event);

            //check choice selected by dialog
            setChoice(dialog.getSelectedIndex() + 1, true);
        }
    } //end stateChanged

    /**
     * Handle markup events not done by base class.
     * @param event MarkupEvent
     */
    @Override
    public void onMarkupEvent(MarkupEvent event)
    {
        if (getMarkupBean() == null)
        {
            // Every later branch calls getMarkupBean() without a check, so this early return
            // guards them all.
            return;//do nothing if nullmarkupbean
        }
        else if (Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH")))
        {
            closeOpenDialog();
            setEnabled(false);
        }
        else if (event.getEvent() == MarkupEvent.ONMODECHANGED)
        {
            //only turn on if markups are visible
            boolean enable = true;
            if (!getPerformer().isMarkupVisible())
            {
                enable = false;
            }
            else if (getMarkupBean().getActiveMarkup() == null
                    || !getMarkupBean().getActiveMarkup().isVisible())
            {
                enable = false;
            }
            else if (getMarkupBean().getActiveMarkupLayer() != null
                    && !getMarkupBean().getActiveMarkupLayer().isVisible())
            {
                enable = false;
            }

            setEnabled(enable);
            if (!enable)
            {
                closeOpenDialog();
            }
            else
            {
                //pass on to dialog
                char key = ((Character) event.getParameter()).charValue();
                if (dialog != null && dialog.isVisible())
                {
                    dialog.onKeyChar(key);
                }
                super.onMarkupEvent(event);
            }
        }
        else if (event.getEvent() == MarkupEvent.ONACTIVEMARKUPCHANGED
                || event.getEvent() == MarkupEvent.ONMARKUPCHANGED)
        {
            boolean enable = true;
            // Unlike the event 6 branch, the active markup is not null-checked here.
            if (!getMarkupBean().getActiveMarkup().isVisible())
            {
                enable = false;
            }
            else if (getMarkupBean().getActiveMarkupLayer() != null
                    && !getMarkupBean().getActiveMarkupLayer().isVisible())
            {
                enable = false;
            }

            //update dialog
            if (dialog != null && dialog.isVisible())
            {
                dialog.onMarkupEvent(event);
                dialog.setEnabled(enable);
            }
            setEnabled(enable);
        }
        else if (event.getEvent() == 8)
        {
            //pass entity updates on to the dialog
            if (dialog != null && dialog.isVisible())
            {
                dialog.onMarkupUpdate(event);
            }
        }
        else if (event.getEvent() == MarkupEvent.ONCANCEL)
        {
            closeOpenDialog();
        }
        else
        {
            super.onMarkupEvent(event);
        }

    } //end onMarkupEvent

    /**
     * unregister this object as a listener.
     */
    @Override
    public void unregister()
    {
        super.unregister();
    }

    protected Measure3DDialog getDialog()
    {
        return dialog;
    }

    @Override
    public void onViewEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
        case VueEvent.ONREFRESHED:
        {
            // Only a showing dialog draws, and only when the event carries a Graphics to draw on.
            if (getDialog() != null && getDialog().isShowing()
                    && event.getParameter() instanceof Graphics)
            {
                getDialog().draw((Graphics) event.getParameter());
            }
        }
            break;
        default:
            super.onViewEvent(event);
            break;
        }
    }

    @Override
    protected int getFeature()
    {
        return 8;
    }

    @Override
    protected void onConflictOpInvoked(int type)
    {
        closeOpenDialog();
    }

    @Override
    protected void onConflictOpPerforming(int type)
    {
        // Conflict type 29 also disables the action; every conflict type closes the dialog.
        if (type == 29)
        {
            setEnabled(false);
        }
        closeOpenDialog();
    }

    @Override
    protected void setEnabledByCurrentState()
    {
        // This action is available for model only when the markup visibility is on.
        if (!getPerformer().isMarkupVisible())
        {
            setEnabled(false);
        }
        else
        {
            super.setEnabledByCurrentState();
        }
    }

    /**
     * Used to react to model changes on a 3D page:
     * 1. When the model changes the dialog is notified of the entity change.
     * 2. Update dialog when selection changes.
     * 3. Update dialog when the coordinate system changes.
     */
    @Override
    public void onModelEvent(VueModelEvent event)
    {
        // Model events are ignored entirely off 3D pages, including the call to the base class.
        if (getPerformer() == null || getPerformer().is3dPage() == false)
        {
            return;
        }

        // A showing dialog takes the model events itself; the base class sees them only while no
        // dialog is shown.
        if (dialog != null && dialog.isShowing())
        {
            if (event.getType() == 3)
            {
                // Inform the dialog about the change
                dialog.onEntityChanged();
            }
            else if (event.getType() == 21)
            {
                dialog.onCoordinateSystemChanged();
            }
            else if (event.getType() == 9)
            {
                dialog.onSelectionChanged();
            }
        }
        else
        {
            super.onModelEvent(event);
        }
    } //end onModelEvent

    @Override
    public void onMarkupEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
        case VueEvent.ONENTERMARKUPMODE:
            // The clipper handler is installed once per markup bean on 3D pages; an existing one
            // is kept.
            if (getPerformer().is3dPage()
                    && getMarkupBean().getProperty("VueClipper") == null)
            {
                getMarkupBean().setProperty("VueClipper",
                        new VueClipperHandler(getFrame()));
            }
            break;
        case VueEvent.ONEXITMARKUPMODE:
            closeOpenDialog();
            break;
        default:
            break;
        }
        super.onMarkupEvent(event);

    }

    /**
     * Returns the 3D controller of the active view.
     * @return Vue3DController
     */
    private Vue3DController getVue3DController()
    {
        return getFrame().getActiveView().getViewBean().getController().get3DController();
    }

    public String getEntityClassName()
    {
        // Returns an empty string, never null, when no dialog is open.
        String entityClassName = "";
        if (dialog != null)
        {
            entityClassName = dialog.getEntityClassName();
        }
        return entityClassName;
    }

    @Override
    protected void setEnabled(boolean enable)
    {
        // An overriding check: with no active layer, or a read-only one, the action stays disabled
        // whatever the caller asked.
        if (getMarkupBean() != null && (getMarkupBean().getActiveMarkupLayer() == null
                || getMarkupBean().getActiveMarkupLayer().isReadOnly()))
        {
            enable = false;
        }

        super.setEnabled(enable);
    }

    /**
     * Reset the dialog so the user can do the selection again.
     */
    @Override
    public void onHotSpotEvent()
    {
        // Assigned to a local so the null check and the reset call see the same dialog.
        MeasureDialog measureDialog = this.dialog;
        if (measureDialog != null)
        {
            measureDialog.reset();
        }
    }

    /**
     * Gets HotSpot manager from the Frame.
     */
    private HotSpotManager getHotSpotManager()
    {
        return (HotSpotManager) getFrame().getFrameProperty("HOTSPOT_MANAGER");
    }
}//end class MrkAction3DMeasure
