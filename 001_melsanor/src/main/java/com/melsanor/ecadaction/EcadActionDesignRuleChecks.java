/*
 * Menu action that opens the design rule checks dialog, allowing at most one at a time, and keeps
 * its menu state in step with the view and any collaboration session. Opening and closing send a
 * dialog-state event (dialog index 4, command 0 to open and 1 to close) when this client controls
 * a collaboration session. A client whose view is locked receives those events and opens or closes
 * its own dialog to match. Session changes re-evaluate enablement and close any open dialog.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.VerifyDesignDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Displays the design rule checks dialog.
 */
public class EcadActionDesignRuleChecks extends VueActionMultiMenu {
    private final static String[] menuIds = {
        "ECAD_DESIGN_RULE_CHECKS" //$NON-NLS-1$
    };

    /**
     * Non-null while the dialog is open; the menu item stays disabled during that time.
     */
    private VerifyDesignDialog drcDialog=null;

    /**
     * Default constructor.
     */
    public EcadActionDesignRuleChecks() {
        super(null, null, menuIds, null);
        setItemView((byte) 0, 3);
        setViewListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Creates and shows the design rule checks dialog unless one is
     * already open.
     */
    public void choiceAction(int choice) {
        // Opening is ignored while a dialog is already open; a new one broadcasts command 0.
        if (drcDialog==null) {
            drcDialog =  new VerifyDesignDialog(getFrame());
            addDialogListener(drcDialog);
            drcDialog.show();
            notifyDialogState(new DialogState(4, 0, null));
	}
    }

    /**
     * Both close paths clear the dialog, re-enable the menu and broadcast command 1.
     */
    protected void onDialogClosing() {
    	drcDialog = null;
        setEnabledByCurrentState();
        notifyDialogState(new DialogState(4, 1, null));
    }

    public void closeDialog() {
        if (drcDialog!=null) {
            drcDialog.close();
        }
    }

    public void dialogClosed() {
    	drcDialog = null;
        setEnabledByCurrentState();
        notifyDialogState(new DialogState(4, 1, null));
    }
    
    /**
     * Notifies listeners of the dialog state when in collaboration mode
     * as controller.
     */
    private void notifyDialogState(DialogState state) {
        // Events are broadcast only when in collaboration mode as controller.
        if (isInClbModeAndController()) {
            VueModelEvent event = new VueModelEvent(VueModelEvent.ONDIALOGSTATE, null, null, state);
            getPerformer().getVueEventBroadcaster().notifyListeners(event);
        }
    }

    public void onFileEvent(VueEvent e) {
        switch (e.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            setEnabledByCurrentState();
            break;
        case VueEvent.ONSETTINGFILE:
            setEnabled(false);
            break;
        }
    }

    public void onViewEvent(VueEvent e) {
        switch (e.getEvent()) {
        case VueEvent.ONVIEWCHANGED:
            setEnabledByCurrentState();
            break;
        }
    }

    public void onCollaborationEvent(CollaborationEvent event) {
        switch (event.getEvent()) {
        // Joining, leaving, control grants and lock changes re-check enablement and close any open
        // dialog.
        case CollaborationEvent.ONJOINSESSION:
        case CollaborationEvent.ONLEAVESESSION:
        case CollaborationEvent.ONGRANTCONTROL:
        case CollaborationEvent.ONLOCKUNLOCKVIEW:
            setEnabledByCurrentState();
            if (drcDialog!=null) {
                closeDialog();
            }
            break;
        case CollaborationEvent.ONREMOTEMODELEVENT:
            // Remote dialog states are applied only when the view is locked in collaboration mode.
            if (isInClbModeAndViewLocked()) {
                Object param = event.getParameter();
                if (param instanceof RemoteModelEvent) {
                    RemoteModelEvent remoteEvent = (RemoteModelEvent)param;
                    if (remoteEvent.getEvent()==RemoteModelEvent.ONDIALOGSTATE) {
                        handleDialogState((DialogState)remoteEvent.getParameter());
                    }
                }
            }
            break;
        }
    }

    private void handleDialogState(DialogState state) {
        // Only states for dialog index 4 are handled. Command 0 opens a dialog if none exists,
        // marks it running without re-broadcasting, and applies the state; command 1 closes it.
        if (state.getDialogIndex()!=4) {
            return;
        }
        switch (state.getCommand()) {
        case 0:
            if (drcDialog==null) {
                drcDialog =  new VerifyDesignDialog(getFrame());
                addDialogListener(drcDialog);
                drcDialog.show();        
                drcDialog.setRunning(true);
            }
            if (drcDialog!=null) {
                drcDialog.setDialogState(state);
            }
            break;
        case 1:
            closeDialog();
            break;
        }
    }

    protected void setEnabledByCurrentState() {
        // Disabled when the view is locked, the page is not ECAD, the file hints have bit 0x80000
        // set or the block is not 0; otherwise enabled only while no dialog is open.
        if (isInClbModeAndViewLocked() || !getPerformer().isEcadPage() || hasNoRuleCheckHint() || getPerformer().getBlock() != 0) {
            setEnabled(false);
        }
        else {
            setEnabled(drcDialog==null);
        }
    }

    private boolean hasNoRuleCheckHint() {
        PAN_CtlFileInfo info = getPerformer().getFileInfo();
        // Without file info the hint bit counts as unset.
        if (info!=null) {
            return ((info.getHints() & 0x80000) != 0);
        }
	
        return false;
    }

}
