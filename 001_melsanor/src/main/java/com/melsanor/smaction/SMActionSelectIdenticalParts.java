package com.melsanor.smaction;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Selects every part that matches the single selected component, using IdenticalPartsFilter over
 * the root's descendants.
 */
public class SMActionSelectIdenticalParts extends VueActionMultiMenu {

    /*************************************************************************
     ***** Public methods ****************************************************
     *************************************************************************/

    /**
     * Sole constructor. Initializes this Action.
     */
    public SMActionSelectIdenticalParts() {
        super("SELECT_IDENTICAL_PARTS");
        setItemView((byte) 0, 1);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    public void choiceAction(int choice) {
        VueEntity[] entitys = getVue3DController().getSelector().get();
        // Only the first selected entity is compared; with no selection nothing happens.
        VueEntity cmp = entitys == null || entitys.length <= 0 ? null : entitys[0];
        // The root entity is skipped, because matching it against its own descendants makes no
        // sense.
        if ((cmp != null) && (cmp != getVue3DController().getVueEntity())) {
            selectIdenticalParts(cmp);
        }
    }

    /**
     * If the given event is a selection change event, and if the current page
     * is a 3D page, then this Action is enabled if exactly one component is
     * selected in the viewer and the selected component is not the root
     * component.
     * 
     * @param e
     *            The model event to be processed.
     */
    public void onModelEvent(VueModelEvent e) {
        switch (e.getType()) {
        case VueModelEvent.ONSELECTIONCHANGED:
            updateEnabledState(e);
            break;
        default:
            break;
        }
    }

    /*************************************************************************
     ***** Private methods ***************************************************
     *************************************************************************/

    private void updateEnabledState(VueModelEvent e) {
        if (getPerformer().is3dPage()) {
            VueEntity[] entitys = getVue3DController().getSelector().get();
            // If the selector returns null the count is 0, so entitys[0] is read only when count
            // is 1.
            int count = entitys == null?0:entitys.length;
            setEnabled((count == 1) && (entitys[0] != getVue3DController().getVueEntity()));
        }
    }

    private synchronized void selectIdenticalParts(VueEntity entity) {
        IdenticalPartsFilter filter = new IdenticalPartsFilter(this, entity);
        VueEntity[] sel = getVue3DController().getVueEntity().getDescendants(filter);
        // The matches include the original entity, so a length of 1 means nothing else matched and
        // a warning is shown.
        if ((sel != null) && (sel.length > 1)) {
            getVue3DController().getSelector().set(sel);
        } else {
            String title = Resources.loadFrameString("AV_LONGNAME");
            String msg = Resources.loadDialogString("NO_IDENTICAL_PARTS_FOUND");
            showWarningMessage(msg, title);
        }
    }

    private Vue3DController getVue3DController() {
        return getPerformer().getController().get3DController();
    }
}
