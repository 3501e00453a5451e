/*
 * Toggles a search dialog from a menu choice and keeps it in step across a collaboration session.
 * Locally the dialog is created on first open and held in searchDialog, which onDialogClosing
 * resets to null. When this side is the collaboration controller, opening and closing are
 * broadcast as DialogState index 6 with command 0 or 1. On a view-locked peer, incoming remote
 * dialog states replay those commands on a read-only dialog. Conflicting operations, control
 * grants and view lock changes close the dialog.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.smaction.dialogs.SMVueSearchDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Opens the search dialog box, allowing the user to search the model for search
 * predicates. This Action only supports 3D search.
 */
public class SMActionSearch extends VueActionMultiMenu {

    private static final String SEARCH_MENU_NAME = "SMVIEW_3D_SEARCH";

    /**
     * Non-null only while a dialog exists. choiceAction and createDialog treat null as closed, and
     * onDialogClosing restores null so the next choice builds a fresh dialog.
     */
    protected SMVueSearchDialog searchDialog = null;

    /**
     * Sole constructor. Sets the name of the menu item, whether or not this
     * Action supports check boxes, and what types of Actions this Action
     * listens for.
     */
    public SMActionSearch() {
        super(SEARCH_MENU_NAME);
        setCheckboxes(true);
        setViewListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Called to perform this Action. If the dialog is already open, it is
     * closed. If it's not, it is opened.
     */
    public void choiceAction(int index) {
        if (searchDialog == null) {
            createDialog();
            // The steps run in a fixed order: build the dialog, notify the operation change,
            // broadcast command 0, and only then call show, so the open is broadcast before the
            // dialog is shown.
            notifyOperationChanged(0);
            broadcastDialogState(new DialogState(6, 0, null));
            searchDialog.show();
        } else {
            // Closing does not clear searchDialog here; onDialogClosing is where the field goes
            // back to null.
            searchDialog.close();
        }
    }

    protected void createDialog() {
        if (null != searchDialog) {
            return;
        }
        searchDialog = new SMVueSearchDialog(getFrame());
        addDialogListener(searchDialog);
    }

    /**
     * Unchecks item 0 and clears the field before broadcasting command 1, so a later choiceAction
     * sees no dialog and creates a new one.
     */
    protected void onDialogClosing() {
        setChoice(0, false);
        searchDialog = null;
        broadcastDialogState(new DialogState(6, 1, null));
    }

    protected void closeDialog() {
        if (null == searchDialog) {
            return;
        }
        searchDialog.close();
    }

    private void broadcastDialogState(DialogState state) {
        if (isInClbModeAndController()) {
            VueModelEvent event = new VueModelEvent(VueModelEvent.ONDIALOGSTATE, null, null, state);
            getPerformer().getVueEventBroadcaster().notifyListeners(event);
        }

    }

    /**
     * Activating a view enables the action unless a collaboration view lock is in force; setting a
     * file disables it.
     */
    public void onFileEvent(VueEvent e) {
        switch (e.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            setEnabled(!isInClbModeAndViewLocked());
            break;
        case VueEvent.ONSETTINGFILE:
            setEnabled(false);
        default:
            break;
        }
    }

    protected int getFeature() {
        return 7;
    }

    protected void onConflictOpInvoked(int conflictingOp) {
        broadcastDialogState(new DialogState(6, 1, null));
        closeDialog();
    }

    protected void onConflictOpPerforming(int conflictingOp) {
        broadcastDialogState(new DialogState(6, 1, null));
        closeDialog();
    }

    protected void onConflictOpPerformed(int conflictingOp) {
    }

    public void onCollaborationEvent(CollaborationEvent e) {
        switch (e.getEvent()) {
        case CollaborationEvent.ONGRANTCONTROL:
            closeDialog();
            break;
        case CollaborationEvent.ONLOCKUNLOCKVIEW:
            closeDialog();
            break;
        case CollaborationEvent.ONREMOTEMODELEVENT:
            // Remote dialog states are applied only on a view-locked peer; the superclass handler
            // still runs for every event.
            if (isInClbModeAndViewLocked() && ((RemoteModelEvent) e.getParameter()).getEvent() == RemoteModelEvent.ONDIALOGSTATE) {
                applyRemoteDialogState((DialogState) ((RemoteModelEvent) e.getParameter()).getParameter());
            }
            break;
        }
        super.onCollaborationEvent(e);
    }

    private void applyRemoteDialogState(DialogState state) {
        if (6 != state.getDialogIndex()) {
            return;
        }
        switch (state.getCommand()) {
        case 0:
            // A remote open builds the dialog without calling notifyOperationChanged or
            // broadcasting. It marks the dialog read-only and calls construct before applying the
            // state and showing it, and an exception while applying the state does not stop the
            // show.
            if (searchDialog == null) {
                createDialog();
                searchDialog.setReadOnly(true);
                searchDialog.construct();
                try {
                    searchDialog.setDialogState(state);
                } catch (Exception ex) {
                }
                searchDialog.show();
            } else if (searchDialog != null) {
                searchDialog.setDialogState(state);
            }
            break;
        case 1:
            if (searchDialog != null) {
                closeDialog();
            }
            break;
        }
    }

}
