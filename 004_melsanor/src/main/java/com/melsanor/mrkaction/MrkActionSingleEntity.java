package com.melsanor.mrkaction;

import com.melsanor.smaction.dialogs.SMVueMeasureDialog;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Graphics;

/**
 * A Markup Action with a measure dialog that is drawn over the view
 * and closed when the action is unregistered, a conflicting operation
 * starts or the active markup is removed.
 */
public abstract class MrkActionSingleEntity extends EntityCreateMenuAction {
    protected SMVueMeasureDialog measureDialog = null;

    // /////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    // /////////////////////////////////////////////////////////////

    /**
     * Creates the action.
     *
     * @param actionName the name of this MenuAction.
     */
    public MrkActionSingleEntity(String actionName) {
        // Listens to view and markup events so the dialog can be drawn over the view and closed on
        // the events below.
        super(actionName);
        setViewListener(true);
        setMarkupListener(true);
    }

    // /////////////////////////////////////////
    //
    // INSTANCE METHODS BEYOND THIS POINT
    //
    // /////////////////////////////////////////

    @Override
    public void unregister() {
        // The dialog is closed after the superclass unregisters.
        super.unregister();
        closeDialog();
    }

    protected SMVueMeasureDialog getMeasureDialog() {
        return measureDialog;
    }

    // /////////////////////////////////////////
    //
    // MANDATORY IMPLEMENTATIONS
    //
    // /////////////////////////////////////////


    /**
     * Draws the showing measure dialog onto the graphics passed with event 3012
     */
    @Override
    public void onViewEvent(VueEvent event) {
        // Event 3012 is handled here and is not passed to the superclass. All other view events
        // are passed on.
        switch (event.getEvent()) {
            case VueEvent.ONREFRESHED:
                // Drawing happens only while the dialog is showing and the event parameter is a
                // Graphics. Otherwise the event is ignored.
                if (getMeasureDialog() != null && getMeasureDialog().isShowing()) {
                    if (event.getParameter() instanceof Graphics) {
                        getMeasureDialog().draw((Graphics) event.getParameter());
                    }
                }
                break;

            default:
                super.onViewEvent(event);
        }
    }

    /**
     * A Conflicting operation is about to start. Operation 29 disables
     * this action; the dialog is closed in any case.
     *
     * @param flag the conflicting operation
     */
    @Override
    protected void onConflictOpInvoked(int flag) {
        // The dialog is closed for every conflicting operation. Only operation 29 also disables
        // the action.
        if (flag == 29) {
            setEnabled(false);
        }
        closeDialog();
    }

    /**
     * A Conflicting operation is about to be performed. Operation 29 disables
     * this action; the dialog is closed in any case.
     *
     * @param flag the conflicting operation
     */
    @Override
    protected void onConflictOpPerforming(int flag) {
        // Same rule as onConflictOpInvoked: close the dialog always, and disable only for 29.
        if (flag == 29) {
            setEnabled(false);
        }
        closeDialog();
    }


    // /////////////////////////////////////////
    //
    // OVERRIDABLE DIALOG CONTROL METHODS BEYOND THIS
    //
    // /////////////////////////////////////////

    @Override
    protected void onDialogClosing() {
        // Only the reference is cleared here. closeDialog does not clear it itself.
        measureDialog = null;
    }

    protected void closeDialog() {
        // Does nothing when there is no dialog.
        if (measureDialog != null) {
            measureDialog.close();
        }
    }

    /**
     * Override markup state.
     * Only enabled if markup is visible.
     */
    @Override
    protected void setEnabledByCurrentState() {
        // A hidden markup always disables the action, whatever the superclass would decide.
        if (!getPerformer().isMarkupVisible()) {
            setEnabled(false);
        } else {
            super.setEnabledByCurrentState();
        }
    }

    @Override
    public void onMarkupEvent(VueEvent event) {
        // close the dialog when the active markup is removed
        if (event.getEvent() == VueEvent.ONEXITMARKUPMODE) {
            // The dialog is closed before the superclass handles the event.
            closeDialog();
        }
        super.onMarkupEvent(event);
    }

    private Vue3DController getController3D() {
        return getFrame().getActiveView().getRepresentation().getController().get3DController();
    }
}
