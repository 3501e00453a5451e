package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.SMVueEntityPropsDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareInternalFrame;

/**
 * This action class raises the entity properties dialog.
 *
 */
public class SMActionEntityProperties extends VueActionMultiMenu {
    // menu name for this action
    private static final String propertiesName = "SMVIEW_ENTITYPROPERTIES";

    // dialog reference
    private SMVueEntityPropsDialog propertiesDialog = null;

    /**
     * Creates this action.
     */
    public SMActionEntityProperties() {
        super(propertiesName);

        // setup listeners
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Process user choice.
     * @param index a zero-based index of the menu item.
     */
    public void choiceAction(int index) {
        // A second request while the dialog is showing is ignored; a hidden or closed dialog is
        // replaced.
        if ((propertiesDialog == null) || !propertiesDialog.isShowing()) {
            propertiesDialog = new SMVueEntityPropsDialog(getFrame());
            addDialogListener(propertiesDialog);
            // Dialog index 1 with command 0 (open) is broadcast to session peers before showing.
            fireDialogState(new DialogState(1, 0, null));
            propertiesDialog.show();
        }
    }

    /**
     * Handler for entity properties dialog before closing to do necessary cleanup.
     */
    protected void onDialogClosing() {
        propertiesDialog = null;
        setChoice(0, false);
        // Command 1 (close) is broadcast so peers close their copies.
        fireDialogState(new DialogState(1, 1, null));
    }

    /**
     * Override this function to process file events.
     * @param fe VueFileEvent.
     */
    public void onFileEvent(VueEvent fe) {
        switch (fe.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
        case VueEvent.ONSETFILE:
        case VueEvent.ONSETPAGE:
            setEnabledByCurrentState();

            break;

        case VueEvent.ONSETTINGFILE:
            setEnabled(false);

            break;
        }
    }

    /**
     * Process the collaboration event from Vue.
     * @param evt The collaboration event.
     */
    public void onCollaborationEvent(CollaborationEvent evt) {
        switch (evt.getEvent()) {
        case CollaborationEvent.ONREMOTEMODELEVENT:

            // Only locked viewers follow dialog-state messages (remote event 300) from the
            // controller.
            if (isInClbModeAndViewLocked() &&
                    (((RemoteModelEvent) evt.getParameter()).getEvent() == RemoteModelEvent.ONDIALOGSTATE)) {
                handleDialogState((DialogState) ((RemoteModelEvent) evt.getParameter()).getParameter());
            }

            break;

        default:
            break;
        }

        // The base class still receives every collaboration event.
        super.onCollaborationEvent(evt);
    }

    /**
     * Override this function to process model changes.
     * @param evt VueModelEvent.
     */
    public void onModelEvent(VueModelEvent evt) {
        // do nothing if the file isn't a model yet
        switch (evt.getType()) {
        // Event 32 reopens the dialog on a new selection, except in compare frames and on non-3D
        // pages.
        case VueModelEvent.ONENTIITYDOUBLECLICK:
            if (getPerformer().is3dPage() && !(getFrame()
                                                   .getActiveView() instanceof CompareInternalFrame)) {
                // maintain the latest entity state
                VueEntity[] selectedEntities = getPerformer().getController()
                                                             .get3DController()
                                                             .getSelector()
                                                             .get();

                if ((selectedEntities != null) &&
                        (selectedEntities.length != 0))
                    choiceAction(0);
            }

            break;
        }
    }

    /**
     * Handles incoming dialog state.
     * @param state entity properties dialog state.
     */
    private void handleDialogState(DialogState state) {
        if (state.getDialogIndex() != 1)
            return;

        int command = state.getCommand();
        SMVueEntityPropsDialog props = propertiesDialog;

        switch (command) {
        case 0:
            // An open command with no local dialog is queued as a job instead of being applied
            // directly.
            if ((props == null) || !props.isShowing())
                getPerformer().getRootJobGroup()
                              .add(new EntityPropertiesJob(this, "Set Layers",
                                                             state));
            else
                props.setDialogState(state);

            break;

        case 1:

            if ((props != null) && props.isShowing()) {
                // Hidden and disposed directly, not through close, so the reference is cleared
                // here.
                props.setVisible(false);
                props.dispose();
                propertiesDialog = null;
            }

            break;
        }
    }

    /**
     * Broadcasts the dialog state when this client controls the collaboration session.
     * @param state dialog state.
     */
    private void fireDialogState(DialogState state) {
        if (isInClbModeAndController()) {
            VueModelEvent event = new VueModelEvent(VueModelEvent.ONDIALOGSTATE,
                                                    null, null, state);
            getPerformer().getVueEventBroadcaster().notifyListeners(event);
        }
    }

  static void setPropertiesDialog(SMActionEntityProperties owner, SMVueEntityPropsDialog a0) {
    owner.propertiesDialog = a0;
  }

  static SMVueEntityPropsDialog getPropertiesDialog(SMActionEntityProperties owner) {
    return owner.propertiesDialog;
  }
}
