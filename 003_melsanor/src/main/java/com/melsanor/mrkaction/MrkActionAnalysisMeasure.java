package com.melsanor.mrkaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CChangeListener;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.AngleMeasureTool;
import com.melsanor.mrkaction.dialogs.AreaMeasureTool;
import com.melsanor.mrkaction.dialogs.ArcMeasureTool;
import com.melsanor.mrkaction.dialogs.DistanceMeasureTool;
import com.melsanor.mrkaction.dialogs.MeasurePointFilter;
import com.melsanor.mrkaction.dialogs.MinDistanceMeasureTool;
import com.melsanor.vueaction.dialogs.MeasureEntitiesDialog;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.EventObject;

/**
 * Action for opening a measure dialog to do measures on markups.
 * The measure mode is selected from a menu.
 */
public class MrkActionAnalysisMeasure extends MrkActionMultiMenu
        implements CChangeListener, com.melsanor.vueaction.MeasureDialogOwner
{
    private static final String markupMeasurementKey = "MARKUP_MEASUREMENT";
    /**
     * Index 0 is the "Measure" item; indices 1 to 5 match the *_MODE constants and equal the
     * dialog choice index + 1.
     */
    private static final String[] menuKeys = { "MARKUP_MEASURE_", "MARKUP_MEASURE_DISTANCE", "MARKUP_MEASURE_AREA",
            "MARKUP_MEASURE_ANGLE", "MARKUP_MEASURE_ARC", "MARKUP_MEASURE_MINIMUM_DISTANCE" };
    private static final int DISTANCE_MODE = 1;
    private static final int AREA_MODE = 2;
    private static final int ANGLE_MODE = 3;
    private static final int ARC_MODE = 4;
    private static final int MIN_DISTANCE_MODE = 5;
    private static final String[] menuLabels = { "Measure", "Distance", "Area", "Angle", "Arc", "MinDistance" };

    private static final String ecadMeasureKey = "EcadMeasure";
    private static final String lengthUnitKey = "LengthUnit";
    private static final String angleUnitKey = "AngleUnit";
    private static final String perimeterUnitKey = "PerimeterUnit";

    /**
     * Stored in activeChoice while no mode item is checked; setChoice(-1, ...) is then called with
     * this value.
     */
    private static final int NO_CHOICE = -1;

    //markup entity names for which the dialog stays open when entity creation starts
    private static String[] markupEntityNames = { "MarkupArea", "Markup3DAngle", "Markup3DArc", "MarkupDistance",
            "MarkupCDistance" };

    /**
     * While non-null, pointFilter is also non-null and registered as a view listener;
     * onDialogClosing undoes both.
     */
    private com.melsanor.vueaction.dialogs.MeasureEntitiesDialog dialog;
    private MeasurePointFilter pointFilter = null;

    //mouse listeners in use: the point filter, or the listener of the
    //minimum distance tool.  If for pointFilter, mouseListener
    //and mouseMotionListener should be same as pointFilter.
    private MouseListener mouseListener = null;
    private MouseMotionListener mouseMotionListener = null;

    private int activeChoice = NO_CHOICE;
    private int lastChoice = 0;

    /**
     * Registers this action for markup, view and collaboration events.
     */
    public MrkActionAnalysisMeasure()
    {
        super(markupMeasurementKey, null, null, menuKeys, menuLabels);
        setCheckboxes(true);
        setMarkupListener(true);
        setViewListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Select the appropriate measure mode.
     * @param mode int  the index of the mode to set.
     */
    @Override
    public void choiceAction(int mode)
    {
        //turn off the last selected menu item
        setChoice(activeChoice, false);

        // Only a still-checked item counts as active; unchecking gives NO_CHOICE and closes the
        // dialog.
        activeChoice = getChoice(mode) ? mode : NO_CHOICE;
        if (activeChoice > 0)
        {
            // Converts menu index to dialog choice: menu 3 ("Angle") gives lastChoice 2.
            lastChoice = activeChoice - 1;
        }

        // Switches the markup bean to selection mode before the dialog opens or closes.
        getMarkupBean().setActionMode('S');

        //If no choice is selected, close the dialog
        if (activeChoice == NO_CHOICE)
        {
            closeDialog();
        }
        else
        //otherwise open the dialog on the last choice
        {
            // With "Measure" (index 0) chosen, the dialog opens on the remembered lastChoice.
            openDialog(lastChoice, false);
        }
    }

    /**
     * Update the mouse listeners based on the currently selected choice.  The
     * minimum distance choice uses the mouse listener of its tool.
     * The other choices use the point filter.
     */
    private void updateMouseListeners()
    {
        VueMouseToolManager mouseManager = getPerformer().getMouseToolManager();

        //first disconnect current listeners
        mouseManager.removeMouseListener(2, mouseListener);
        mouseManager.removeMouseMotionListener(2, mouseMotionListener);

        //now, set listeners to new ones
        if (dialog.getChoiceIndex() + 1 != MIN_DISTANCE_MODE)
        {
            mouseListener = pointFilter;
            mouseMotionListener = pointFilter;

            //set the markupbean mouse point filter as well
            getPerformer().getMarkupBean().setMousePointFilter(pointFilter);
        }
        else
        {
            // Cast is valid only because the min distance tool is added last, as choice 4, when
            // available.
            mouseListener = ((MinDistanceMeasureTool) dialog.getCurrentChoice()).getMouseListener();
            // The minimum distance tool gets no motion listener, and the markup bean's point
            // filter is cleared.
            mouseMotionListener = null;

            //no markup point filter in this mode
            getPerformer().getMarkupBean().setMousePointFilter(null);
        }

        mouseManager.setMouseListener(2, mouseListener);
        mouseManager.setMouseMotionListener(2, mouseMotionListener);
    }

    /**
     * open the correct dialog.
     * @param mode int
     */
    private void openDialog(int mode, boolean isClb)
    {
        //turn on "Measure" menu item
        setChoice(0, true);

        if (dialog == null)
        {

            dialog = new com.melsanor.vueaction.dialogs.MeasureEntitiesDialog(getFrame(),
                    "MEASUREMENT_ENTITIES");
            dialog.setChangeListener(this);
            pointFilter = new MeasurePointFilter(getFrame(), getPerformer());
            pointFilter.setDialog(dialog);

            dialog.setPointFilter(pointFilter);

            //register filter
            getFrame().getVueEventBroadcaster().addViewListener(pointFilter);

            addDialogListener(dialog);

            //add the measure tools
            dialog.addChoice(new DistanceMeasureTool(dialog));
            dialog.addChoice(new AreaMeasureTool(dialog));
            dialog.addChoice(new AngleMeasureTool(dialog));
            dialog.addChoice(new ArcMeasureTool(dialog));

            //add choice for measuring minimum distance
            // only if the file has the hint and no block is set
            boolean hasEntityHint = hasEntityHint();
            // The min distance tool is added only when the file hint is set and no block is set,
            // so the choice list can have 4 or 5 tools.
            if (hasEntityHint && getPerformer().getBlock() == 0)
            {
                dialog.addChoice(new MinDistanceMeasureTool(dialog));
            }
            else
            //if this had been the last choice, reset it.
            {
                // The dialog index for min distance is the menu constant minus one.
                if (lastChoice == MIN_DISTANCE_MODE - 1)
                {
                    lastChoice = 0;
                    mode = lastChoice;
                }
            }
        }

        // Clears any markup selection before the measure tools start picking.
        getMarkupBean().selectionClear();

        //update our mouse listeners
        updateMouseListeners();

        dialog.openDialog(mode, isClb);
        // Uses the default feature, unlike MrkAction3DMeasure, which passes getFeature().
        notifyOperationChanged(2); //using default feature
    }

    @Override
    public void onMarkupEvent(VueEvent event)
    {

        super.onMarkupEvent(event);
        switch (event.getEvent())
        {
        case VueEvent.ONEXITMARKUPMODE:

            if (dialog != null)
            {
                closeDialog();
            }
            break;
        }
    }

    /**
     * Maintain our normal action state between markups events and check
     * the active entity when entity creation starts.
     * @param markupEvent MarkupEvent
     */
    @Override
    public void onMarkupEvent(MarkupEvent markupEvent)
    {
        switch (markupEvent.getEvent())
        {

        case MarkupEvent.ONCANCEL:
            closeDialog();
            break;

        case MarkupEvent.ONMODECHANGED:
            //if dialog is opened,
            // check whether it should be closed

            setEnabledByCurrentState();

            // Entering entity creation ('A' mode) closes the dialog unless the new entity is one
            // of the measure entities.
            if (activeChoice != NO_CHOICE)
            {
                // The event parameter is assumed to be a Character.
                char key = ((Character) markupEvent.getParameter()).charValue();
                if (key == 'A')
                {
                    String name = getMarkupBean().getMarkupEntityName();
                    if (name != null)
                    {
                        for (int i = 0; i < markupEntityNames.length; i++)
                        {
                            // if activeEntity is an instance of one of the known entities, we're ok
                            if (name.indexOf(markupEntityNames[i]) >= 0)
                            {
                                return;
                            }
                        }
                    }

                    //if entity is not of the required entity types, close the dialog and restore the action mode
                    closeDialog();

                    // closeDialog ends in onDialogClosing, so the 'A' mode is set again afterwards
                    // for the entity being created.
                    getMarkupBean().setActionMode('A');
                }
            }
            break;
        case MarkupEvent.ONACTIVEMARKUPCHANGED:
        case MarkupEvent.ONMARKUPCHANGED:
            setEnabledByCurrentState();
            break;

        } //end switch
    } //end onMarkupEvent

    /**
     * Invoked by dialog when user selects close (via 'x' or by
     * pressing close button).  If close is accepted, dialog
     * will be closed. Otherwise, it will be left open.
     */
    @Override
    protected void onDialogClosing()
    {
        setChoice(0, false); //deselect "Measure" menu

        // Removes the filter from both the view broadcaster and the mouse manager before dropping
        // it, so it receives no further events.
        if (pointFilter != null)
        {
            // remove filter from event handling
            getFrame().getVueEventBroadcaster().removeViewListener(pointFilter);
            pointFilter = null;

            VueMouseToolManager mouseManager = getPerformer().getMouseToolManager();
            mouseManager.removeMouseListener(2, mouseListener);
            mouseManager.removeMouseMotionListener(2, mouseMotionListener);

            mouseListener = null;
            mouseMotionListener = null;
        }

        if (dialog != null)
        {
            // Saved before dialog is cleared; the next "Measure" choice opens on this choice
            // index.
            lastChoice = dialog.getChoiceIndex(); //remember the last choice
            dialog = null;
        }

        //deselect the last choice
        setChoice((lastChoice + 1), false); //deselct from menu
        activeChoice = NO_CHOICE;

        MarkupBean mb = getPerformer().getMarkupBean();
        if (mb != null)
        {
            // Set Settings back to default.
            mb.setProperty("DimensionSettings", null);
            mb.setMousePointFilter(null);//no longer have a point filter
        }

        this.notifyOperationChanged(3); //using default feature
    }

    @Override
    protected int getFeature()
    {
        return 25;
    }

    /**
     * close the active dialog.
     */
    @Override
    public void closeDialog()
    {
        if (dialog != null)
        {
            dialog.close();
        }
    }

    /**
     * Update the enabled state on view event 3020.
     * @param e VueEvent
     */
    @Override
    public void onViewEvent(VueEvent e)
    {

        if (e.getEvent() == VueEvent.ONVIEWCHANGED)
        {
            setEnabledByCurrentState();
        }

    }

    /**
     * Close the dialog or update the enabled state on file events.
     * @param event VueEvent
     */
    @Override
    public void onFileEvent(VueEvent event)
    {
        super.onFileEvent(event);

        switch (event.getEvent())
        {
        case 6:
        case 19:
            setEnabled(false);
            closeDialog();
            break;

        case 18:
            setEnabledByCurrentState();
            break;
        } //end switch

    } //end onFileEvent

    /**
     * Check the file hint that allows the "Minimum Distance" menu choice.
     * @return boolean
     */
    private boolean hasEntityHint()
    {
        boolean hasHint = false;

        PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();

        if (fileInfo != null)
        {
            // Bit 0x100000 of the file hints is the only thing this check reads; without it the
            // min distance choice is left out.
            hasHint = ((fileInfo.getHints() & 0x100000) != 0);
        }
        return hasHint;
    }

    /**
     * set this action enabled or disabled based on the product, the markup
     * visibility and the active markup and layer.
     */
    @Override
    protected void setEnabledByCurrentState()
    {
        boolean enable = (getProduct().isMarkupEnabled()
                && getPerformer().isMarkupVisible() && getMarkupBean() != null
                && getMarkupBean().getActiveMarkup() != null && getMarkupBean().getActiveMarkup().isVisible()
                && !getMarkupBean().getActiveMarkup().isReadOnly() && isActionAllowed()
                && getMarkupBean().getActiveMarkupLayer() != null && getMarkupBean().getActiveMarkupLayer().isVisible());

        //enable the menus
        setEnabled(enable);

        //update the open dialog
        if (dialog != null && dialog.isVisible())
        {
            dialog.setEnabled(enable);
        }

        // Repeated on every state update so re-enabling the action never re-enables the min
        // distance item when the file does not allow it.
        if (hasEntityHint() == false || getPerformer().getBlock() != 0)
        {
            setEnabledChoice(MIN_DISTANCE_MODE, false);
        }
    } //end setEnabledByCurrentState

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
            // Index 0 ("Measure") is never turned off here.
            if (activeChoice > 0)
            {
                setChoice(activeChoice, false); //turn off the current selected menu item
            }
            dialog.stateChanged(event);

            //assign the curent selected choice and update
            //mouse listeners if active choice changes
            int oldChoice = activeChoice;
            activeChoice = dialog.getChoiceIndex() + 1;
            // Also rebinds listeners when min distance stays selected, since its tool listener may
            // change.
            if (oldChoice != activeChoice || (oldChoice == MIN_DISTANCE_MODE) || (activeChoice == MIN_DISTANCE_MODE))
            {
                //update listeners
                updateMouseListeners();
            }
            setChoice(activeChoice, true); //turns on the new activeChoice menu item
        }
    } //end stateChanged

} //end class MrkActionAnalysisMeasure
