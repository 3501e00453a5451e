package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.smaction.dialogs.SMVueViewPointDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Allows user to select a specific view position in the model space using a
 * point-based input.
 */
public final class SMActionViewPointView extends VueActionMultiMenu {

    /*************************************************************************
     ***** Static Members ****************************************************
     *************************************************************************/

    /**
     * A string used to classify this type of menu items
     */
    private static final String VIEW_POINT_MENU_NAME = "SMVIEW_VIEWS_VIEW_POINT";

    /*************************************************************************
     ***** Constructors ******************************************************
     *************************************************************************/

    /**
     * Sole constructor. Initializes this Action.
     */
    public SMActionViewPointView() {
        super(VIEW_POINT_MENU_NAME);
        setItemView((byte) 0, 1);
        setCollaborationEventListener(true);
    }

    /*************************************************************************
     ***** Public methods ****************************************************
     *************************************************************************/

    /**
     * Called to perform this Action. Displays a dialog asking the user for the
     * view position for the current model. Sets the currently viewed model with
     * the given view position.
     */
    public void choiceAction(int index) {
        // A new dialog is made on every invocation, and show is expected to block until it closes,
        // because isAccepted is read right after.
        SMVueViewPointDialog dialog = new SMVueViewPointDialog(getFrame());
        // set initial values of view point dialog data
        // to the current view camera values
        VueCamera cam = getPerformer().getController().get3DController().getCamera();
        dialog.setCameraPos(cam.getCameraPosition(null));
        dialog.setTargetPos(cam.getCameraTargetPosition(null));
        dialog.setDirection(cam.getCameraUpDirection(null));
        dialog.show();
        if (dialog.isConfirmed()) {
            applyViewPoint(dialog.getCameraPos(), dialog.getTargetPos(), dialog.getDirection());
        }
    }

    private void applyViewPoint(PAN_CtlPoint camPos, PAN_CtlPoint targetPos, PAN_CtlPoint upDir) {
        // Every camera change is made with false and then recenter(true) applies them once; the
        // model transform is cleared so that only the given points define the view.
        getPerformer().getController().get3DController().getCamera().setCameraPosition(camPos, false);
        getPerformer().getController().get3DController().getCamera().setCameraTargetPosition(targetPos, false);
        getPerformer().getController().get3DController().getCamera().setModelTransform(null, false);
        getPerformer().getController().get3DController().getCamera().setCameraUpDirection(upDir, false);
        getPerformer().getController().get3DController().recenter(true);
    }

    /**
     * Called on file object events. Disables this Action when there is no file
     * and updates its enabled state when a file is opened.
     */
    public void onFileEvent(VueEvent e) {
        // Event 6 disables the action, event 1 re-evaluates it, and other events go to the
        // superclass.
        if (e.getEvent() == VueEvent.ONSETTINGFILE)
            setEnabled(false);
        else if (e.getEvent() == VueEvent.ONACTIVEVIEW)
            setEnabledByCurrentState();
        else
            super.onFileEvent(e);
    }

}
