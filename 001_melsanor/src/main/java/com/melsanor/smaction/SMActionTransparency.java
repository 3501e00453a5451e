package com.melsanor.smaction;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.smaction.dialogs.SMVueTransparencyDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * This Action opens and closes the Transparency dialog window. This dialog
 * window is used to set the transparency of the selected components of the
 * currently viewed model.
 */
public final class SMActionTransparency extends VueActionMultiMenu {

    /*************************************************************************
     ***** Static Members ****************************************************
     *************************************************************************/

    /**
     * A string used to classify this type of menu items
     */
    private static final String TRANSPARENCY_MENU_NAME = "SMVIEW_TRANSPARENCY";

    /*************************************************************************
     ***** Private Members ***************************************************
     *************************************************************************/

    /**
     * The non-modal transparency dialog
     */
    private SMVueTransparencyDialog transparencyDialog;

    /*************************************************************************
     ***** Constructors ******************************************************
     *************************************************************************/

    /**
     * Sole constructor. Initializes this Action.
     */
    public SMActionTransparency() {
        super(TRANSPARENCY_MENU_NAME);
        setCheckboxes(true);
        setItemView((byte) 0, 3);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Returns the current transparency range (0-1.0, 0 is opaque and 1 is
     * invisible) of the first selected component that has one (the root
     * component if nothing is selected), or 0 (opaque) if no range is set.
     */
    public double getTransparency() {
        // The attribute holds opacity, so it is converted with 1 - value; an attribute of 0.25
        // returns 0.75.
        Double val = null;
        VueEntity[] entitys = getPerformer().getController().get3DController().getSelector().get();
        if (entitys == null) {
            entitys = new VueEntity[] { getPerformer().getController().get3DController().getVueEntity() };
        }
        for (int i = 0; i < entitys.length; i++) {
            val = (Double) entitys[i].getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
            if (val != null) {
                // The first entity with an effective attribute wins; later ones are ignored.
                return 1 - val.doubleValue();
            }
        }
        // Transparency range is not set, so use opaque
        return 0.0;
    }

    /**
     * Called to set the transparency range (0-1.0, 0 is opaque and 1 is
     * invisible) for all the selected components, or for the root component if
     * nothing is selected.
     * 
     * @param range
     *            The transparency range
     */
    public void setTransparency(double range) {
        VueEntity[] entitys = getPerformer().getController().get3DController().getSelector().get();
        if (entitys == null) {
            entitys = new VueEntity[] { getPerformer().getController().get3DController().getVueEntity() };
        }
        Double val;
        for (int i = 0; i < entitys.length; i++) {
            // Stored as opacity (1 - range), the inverse of getTransparency.
            val = new Double(1 - range);
            entitys[i].getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY, val);
        }
    }

    protected SMVueTransparencyDialog getTransparencyDialog() {
        return transparencyDialog;
    }

    protected void setTransparencyDialog(SMVueTransparencyDialog dialog) {
        transparencyDialog = dialog;
    }

    /**
     * Called to initialize and display the transparency dialog window which
     * sets the transparency range for the selected components of the current
     * model.
     */
    public void displayTransparencyDialog() {
        if (getTransparencyDialog() == null) {
            setTransparencyDialog(new SMVueTransparencyDialog(getFrame(), this));
            addDialogListener(getTransparencyDialog());
        }
        // update dialog settings to current model value
        getTransparencyDialog().setTransparency(getTransparency());
        getTransparencyDialog().show();
    }

    /**
     * Called to close the transparency dialog window.
     */
    public void clearTransparencyDialog() {
        SMVueTransparencyDialog dialog = getTransparencyDialog();
        if (dialog != null) {
            dialog.close();
        }
    }

    protected void onDialogClosing() {
        setChoice(0, false);
        // Clearing the field makes the next display create a new dialog.
        setTransparencyDialog(null);
    }

    /**
     * Called to perform the transparency Action. If the dialog is open, it is
     * closed. If it's not, it is initialized and displayed.
     */
    public void choiceAction(int index) {
        if (getTransparencyDialog() != null && getTransparencyDialog().isShowing()) {
            clearTransparencyDialog();
        } else {
            displayTransparencyDialog();
        }
    }

    /**
     * Called on file object events. Closes the transparency dialog when a file
     * is opened, shown or closed; on open, also updates the enabled state.
     */
    public void onFileEvent(VueEvent e) {
        switch (e.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            // A newly opened file closes any dialog for the previous model.
            clearTransparencyDialog();
            setEnabledByCurrentState();
            break;
        case VueEvent.ONSETFILE:
        case VueEvent.ONSETPAGE:
            clearTransparencyDialog();
            break;
        case VueEvent.ONSETTINGFILE:
            setEnabled(false);
            break;
        default:
            break;
        }
    }

    /**
     * Called when the model changes. If the selection or the transparency
     * attribute changed while the transparency dialog is showing, the dialog is
     * updated with the current transparency. Otherwise the event is passed on.
     * 
     * @param e
     *            the model event to be processed.
     */
    public void onModelEvent(VueModelEvent e) {
        // The dialog is refreshed only for a selection change (9) or a transparency attribute
        // change (5) while it is showing. Any other case goes to the superclass, and refreshed
        // events do not.
        if (e.getType() != VueModelEvent.ONSELECTIONCHANGED
                && (e.getType() != VueModelEvent.ONENTITYATTRIBUTE || e.getArgument() != VueEntityAttributes.ATTRIB_TRANSPARENCY)
                || getTransparencyDialog() == null || !getTransparencyDialog().isShowing()) {
            super.onModelEvent(e);
        } else {
            getTransparencyDialog().setTransparency(getTransparency());
        }
    }

}
