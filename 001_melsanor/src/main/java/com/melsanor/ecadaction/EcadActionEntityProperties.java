/*
 * Shows the properties of a selected entity on an ECAD page in a single dialog, and keeps the menu
 * item's enabled state in line with the selection and collaboration state. A menu choice or an
 * entity double click opens the dialog, or points the one already showing at the first selected
 * entity. In a locked collaboration view, a remote property-view event instead opens a read-only
 * dialog for entities looked up by id, or closes it when the event carries no data. Closing clears
 * the shared dialog reference, unchecks the item and, for the session controller, broadcasts the
 * dialog state.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.EntityPropertiesDialog;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

public class EcadActionEntityProperties extends VueActionMultiMenu {

    /**
     * There is one key, so 0 is the only choice index; the double-click path relies on this when
     * it calls choiceAction(0).
     */
    private static final String menuKeys[] = {
        "ECAD_ENTITYPROPERTIES"
    };

    /**
     * Null whenever no dialog is open; local choices and remote events share this one reference,
     * and onDialogClosing resets it.
     */
    private EntityPropertiesDialog entityDialog = null;

    public EcadActionEntityProperties() {
        super(null, null, menuKeys, null);
        setItemView((byte) 0, 1);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * The choice index is ignored. The selection is read only on ECAD pages, so on other pages, or
     * with nothing selected, nothing opens.
     */
    public void choiceAction(int choice) {
        Vue2DEntity entities[] = null;
        VueBean performer = getPerformer();
        if (performer.isEcadPage()) {
            Vue2DController ctlr2d = performer.getController().get2DController();
            entities = ctlr2d.getSelector().get();
        }
        // A reference to a dialog that is no longer showing is not reused; a new dialog replaces
        // it.
        if (entityDialog != null && entityDialog.isShowing()) {
            if (entities != null && entities.length > 0) {
                entityDialog.setEntity(entities[0]);
            }
        } else {
            if (entities != null && entities.length > 0) {
                entityDialog = new EntityPropertiesDialog(getFrame());
                entityDialog.setEntity(entities[0]);
                addDialogListener(entityDialog);
                entityDialog.show();
            }
        }
    }

    /**
     * Dropping the reference makes the next choice build a fresh dialog rather than reuse a closed
     * one.
     */
    protected void onDialogClosing() {
        entityDialog = null;
        setChoice(0, false);
        broadcastDialogState(new DialogState(7, 1, null));
    }

    public void onModelEvent(VueModelEvent event) {
        VueBean bean = getPerformer();
        // Events on non-ECAD pages are ignored, including double clicks.
        if (!bean.isEcadPage()) {
            return;
        }
        switch (event.getType()) {
            case VueModelEvent.ONSELECTIONCHANGED:
                setEnabledByCurrentState();
                break;
            case VueModelEvent.ONENTIITYDOUBLECLICK:
                choiceAction(0);
                break;
        }
    }

    /**
     * Enabled only for exactly one selected entity, outside a locked collaboration view, on a bean
     * that is not a CompareVueBean. For example, two selected entities disable the item, although
     * choiceAction would otherwise take the first.
     */
    protected void setEnabledByCurrentState() {
        if (!isInClbModeAndViewLocked()
                && !(getPerformer() instanceof CompareVueBean)) {
            Vue2DEntity entities[] = null;
            VueBean bean = getPerformer();
            if (bean.isEcadPage()) {
                entities = bean.getController().get2DController().getSelector().get();
            }
            if (entities != null && entities.length == 1) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        } else {
            setEnabled(false);
        }
    }

    public void onFileEvent(VueEvent event) {
        if (event.getEvent() == VueEvent.ONACTIVEVIEW) {
            setEnabledByCurrentState();
        }
    }

    public void onCollaborationEvent(CollaborationEvent event) {
        switch (event.getEvent()) {
            case CollaborationEvent.ONJOINSESSION:
            case CollaborationEvent.ONLEAVESESSION:
            case CollaborationEvent.ONGRANTCONTROL:
            case CollaborationEvent.ONLOCKUNLOCKVIEW:
                setEnabledByCurrentState();
                break;
            case CollaborationEvent.ONREMOTEMODELEVENT:
                // Only a client whose collaboration view is locked mirrors the remote dialog. A
                // null parameter array means the remote dialog closed, so the local one closes
                // too.
                if (isInClbModeAndViewLocked()
                        && ((RemoteModelEvent) event.getParameter()).getEvent() == RemoteModelEvent.ONVIEWENTITYPROPERTIES) {
                    Object param[] = (Object[]) ((RemoteModelEvent) event.getParameter()).getParameter();
                    if (param == null) {
                        if (entityDialog != null) {
                            entityDialog.close();
                        }
                        return;
                    }
                    // Each id array supplies two strings to getEntity. The second entity is looked
                    // up only when the first id array exists, and it may stay null.
                    Object ids1[] = (Object[]) param[0];
                    Object ids2[] = (Object[]) param[1];
                    Vue2DEntity secondEntity = null;
                    Vue2DEntity entity = null;
                    if (ids1 != null) {
                        Vue2DController ctlr2d = getPerformer().getController().get2DController();
                        entity = ctlr2d.getEntity((String) ids1[0],
                                (String) ids1[1]);
                        if (ids2 != null) {
                            secondEntity = ctlr2d.getEntity((String) ids2[0],
                                    (String) ids2[1]);
                        }
                    }
                    // An id that resolves to no entity changes nothing. A dialog that already
                    // exists, even one opened locally, is reused as it is and is not switched to
                    // read-only.
                    if (entity != null) {
                        if (entityDialog == null) {
                            entityDialog = new EntityPropertiesDialog(getFrame());
                            entityDialog.setEntity(entity);
                            entityDialog.setReadOnly(true);
                            addDialogListener(entityDialog);
                            entityDialog.show();
                        }
                        if (entityDialog != null) {
                            entityDialog.entityChanged(entity, secondEntity);
                        }
                    }
                }
                break;
        }
    }

    private void broadcastDialogState(DialogState state) {
        VueModelEvent event;

        // Only the controller of a collaboration session sends the state, wrapped in an
        // ONDIALOGSTATE model event.
        if (isInClbModeAndController()) {
            event = new VueModelEvent(VueModelEvent.ONDIALOGSTATE,
                    null, null, state);
            getPerformer().getVueEventBroadcaster().notifyListeners(event);
        }
    }
}
