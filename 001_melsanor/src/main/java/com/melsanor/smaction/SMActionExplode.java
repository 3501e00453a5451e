package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.smaction.dialogs.AssemblyExplodeDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Action class to handle explode/unexplode feature.
 *
 */
public final class SMActionExplode extends VueActionMultiMenu {
    // Name for this menu item
    private static final String[] explodeName = new String[] {
                                                    "SMVIEW_EXPLODE"
                                                };
    // Dialog reference
    private AssemblyExplodeDialog explodeDialog = null;

    /**
     * Creates this action.
     */
    public SMActionExplode() {
        super(null, null, explodeName, null);
        setCheckboxes(true);
        setCollaborationEventListener(true);
        setModelListener(true);
        setViewListener(true);
        setMarkupListener(true);
    }

    /**
     * Open dialog.
     */
    private void openDialog(boolean readOnly) {
        // Open explode dialog.
        if (explodeDialog == null) {
            // A dialog exists only while open; onDialogClosing clears it, so a non-null reference
            // means open.
            explodeDialog = new AssemblyExplodeDialog(getFrame());
            addDialogListener(explodeDialog);
            explodeDialog.show();
            setChoice(0, true);
            notifyExplodeState(true);
            // Read-only is applied after show, so remotely opened dialogs start editable for a
            // moment.
            explodeDialog.setReadOnly(readOnly);
            // Open state (index 5) is broadcast to peers when this client is controller.
            fireDialogState(explodeDialog
                                .getDialogState(0));
        }
    }

    /**
     * Notifies the change of explode state.
     * @param isOpen true if explode dialog is open.
     */
    private void notifyExplodeState(final boolean isOpen) {
        // Opening reports operations 0 then 2; closing reports 2 then 3.
        notifyOperationChanged(isOpen ? 0 : 2);
        notifyOperationChanged(isOpen ? 2 : 3);
    }

    /**
     * Handler for action dialog before closing to do necessary cleanup.
     */
    public void onDialogClosing() {
        explodeDialog = null;
        setChoice(0, false);
        notifyExplodeState(false);
        fireDialogState(new DialogState(5, 1, null));
    }

    /**
     * Close dialog.
     */
    private void closeDialog() {
        if (explodeDialog != null)
            explodeDialog.close();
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

    /**
     * Process user choice (here, always zero - there is only one menu item).
     * @param index a zero-based index of the menu item.
     */
    public void choiceAction(int index) {
        if (explodeDialog != null) {
            closeDialog();
        } else {
            openDialog(false);
        }
    }

    /**
    * Override this function to process markup events.
    * @param markupEvent VueMarkupEvent.
    */
    public void onMarkupEvent(VueEvent markupEvent) {
        if (markupEvent == null)
            return;

        switch (markupEvent.getEvent()) {
        case VueEvent.ONENTERMARKUPMODE:
        case VueEvent.ONEXITMARKUPMODE:
            closeDialog();

            break;
        }
    }

    /**
     * Override this function to process file events.
     * @param vuee FileEvent.
     */
    public void onFileEvent(VueEvent vuee) {
        switch (vuee.getEvent()) {
        case VueEvent.ONSETTINGFILE:
            setEnabled(false);

            break;

        // Events 4 and 17 close the dialog but leave enabling unchanged.
        case VueEvent.ONSETFILE:
        case VueEvent.ONSETPAGE:
            closeDialog();

            break;

        case VueEvent.ONACTIVEVIEW:
            setEnabledByCurrentState();

            break;
        }

    }

    /**
     * set enabled/disabled based on the File current state
     */
    protected void setEnabledByCurrentState() {
        // Locked collaboration viewers cannot start explode locally.
        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else {
            if (!getPerformer().is3dPage())
                setEnabled(false);
            else
                setEnabled(true);
        }
    }

    /**
     * Return current feature that invokes conflicted operation warning
     * dialog.
     * @return current feature that invokes conflicted operation warning.
     */
    protected int getFeature() {
        return 3;
    }

    /**
     * Handle conflicted operation request by closing active dialog.
     */
    protected void onConflictOpInvoked(int value) {
        closeDialog();
    }

    /**
     * Override this function to process model changes.
     * @param vumod VueModelEvent.
     */
    public void onModelEvent(VueModelEvent vumod) {
        switch (vumod.getType()) {
        case VueModelEvent.ONSELECTIONCHANGED:
            setEnabledByCurrentState();

            break;
        }
    }

    /**
     * Process collaboration event.
     * @param evt VueCollaborationEvent.
     */
    public void onCollaborationEvent(CollaborationEvent evt) {
        switch (evt.getEvent()) {
        case CollaborationEvent.ONJOINSESSION:
        case CollaborationEvent.ONLEAVESESSION:
        case CollaborationEvent.ONGRANTCONTROL:
        case CollaborationEvent.ONLOCKUNLOCKVIEW:
            // Closes the dialog when its read-only flag no longer matches the lock state after a
            // role change.
            if (explodeDialog != null)
                if ((isInClbModeAndViewLocked() && !explodeDialog.isReadOnly()) ||
                        (!isInClbModeAndViewLocked() &&
                            explodeDialog.isReadOnly())) {
                    closeDialog();
                }

            break;

        case CollaborationEvent.ONREMOTEMODELEVENT:

            if (isInClbModeAndViewLocked()) {
                RemoteModelEvent rme = (RemoteModelEvent) evt.getParameter();

                // Only remote event 300 carries a DialogState.
                if ((rme != null) &&
                        (rme.getEvent() == RemoteModelEvent.ONDIALOGSTATE))
                    handleDialogState((DialogState) ((RemoteModelEvent) evt.getParameter()).getParameter());
            }

            break;
        }

        super.onCollaborationEvent(evt);
    }

    /**
     * Handles incoming dialog state.
     * @param dlgState explode dialog state.
     */
    private void handleDialogState(DialogState dlgState) {
        if (dlgState.getDialogIndex() != 5)
            return;

        int command = dlgState.getCommand();

        switch (command) {
        case 0:
            // Remote opens build a read-only dialog, then apply the controller's state.
            if ((explodeDialog == null) || !explodeDialog.isShowing())
                openDialog(true);

            if (explodeDialog != null)
                explodeDialog.setDialogState(dlgState);

            break;

        case 1:
            closeDialog();

            break;
        }
    }
}
