package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.NodeModifier;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * This action class controls the visibility of entities.
 *
 */
public class SMActionEntityVisibility extends VueActionMultiMenu {
    // Array of respective dropdown item names
    private static final String[] visibilityNames = new String[] {
                                                        "SMVIEW_MODEL_TREE_SHOW",
                                                        "SMVIEW_MODEL_TREE_HIDE",
                                                        "SMVIEW_MODEL_TREE_HIDEREST"
                                                    };

    // Array of respective dropdown item text
    private static final String[] visibilityLabels = new String[] {
                                                         "Show", "Hide",
                                                         "Hide Rest"
                                                     };

    // Index for each choice to identify the item to processed
    private static final int showChoice = 0;
    private static final int hideChoice = 1;
    private static final int hideRestChoice = 2;

    /**
     * Creates this action.
     */
    public SMActionEntityVisibility() {
        // Labels are given alongside names, ordered like showChoice, hideChoice and
        // hideRestChoice.
        super(null, null, visibilityNames, visibilityLabels);
        setItemView((byte) 0, 1);
        // setup listeners
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Process user choice.
     * @param index a zero-based index of the menu item.
     */
    public void choiceAction(int index) {
        switch (index) {
        case showChoice:
            setEntitiesVisibility(true, false);

            break;

        case hideChoice:
            setEntitiesVisibility(false, false);

            break;

        case hideRestChoice:
            // Hide Rest keeps the selection visible and hides the root entity first.
            setEntitiesVisibility(true, true);

            break;
        }
    }

    /**
     * Returns all selected entities.
     * @return array of selected entityes.
     */
    private VueEntity[] getSelectedEntities() {
        return getPerformer().getController().get3DController().getSelector()
                             .get();
    }

    /**
     * Sets visibility for all selected entities.
     * @param visibility true to make entity visible, false - invisible.
     * @param hideRest true if need to hide all other entities except model.
     */
    private void setEntitiesVisibility(boolean visibility, boolean hideRest) {
        VueEntity[] selectedEntityes = getSelectedEntities();

        if (selectedEntityes != null) {
            // With hideRest the root modifier takes slot 0 and the selected entities move up by
            // one, e.g. 3 selected gives 4 modifiers.
            int offset = hideRest ? 1 : 0;
            NodeModifier[] eModifiers = new NodeModifier[selectedEntityes.length +
                                                        offset];

            if (hideRest) {
                VueEntity rootEntity = getPerformer().getController()
                                                     .get3DController()
                                                     .getVueEntity();
                eModifiers[0] = new NodeModifier(rootEntity.getID(), 1);
                eModifiers[0].setVisibility(false);
            }

            for (int i = 0; i < selectedEntityes.length; i++) {
                eModifiers[i + offset] = new NodeModifier(selectedEntityes[i].getID(), 1);
                eModifiers[i + offset].setVisibility(visibility);
            }

            // All modifiers are sent in one call, so the root is hidden before the selection is
            // shown again.
            getPerformer().getController().get3DController()
                          .setModifiers(eModifiers, 0);
        }
    }

    /**
     * Asks for confirmation and deletes the selected entities.
     */
    private void confirmAndDelete() {
        // ask for confirmation
        String message = Resources.loadFrameString("CONFIRM_DELETE");
        String title = Resources.loadFrameString("AV_LONGNAME");
        boolean deleteSelected = (GUIFactory.createOptionPane()
                                            .showConfirmDialog(getPerformersGraphicSource(),
                                                               message, title,
                                                               2) == 0);

        if (!deleteSelected) {
            return;
        }

        VueEntity[] selectedEntitys = getPerformer().getController()
                                                    .get3DController()
                                                    .getSelector()
                                                    .get();

        // Nothing is deleted for an empty or missing selection.
        if ((selectedEntitys != null) && (selectedEntitys.length > 0)) {
            getPerformer().getController().get3DController()
                          .delete(selectedEntitys);
        }

    }

    /**
     * Override this function to process model changes.
     * @param vumod VueModelEvent.
     */
    public void onModelEvent(VueModelEvent vumod) {
        switch (vumod.getType()) {
        case VueModelEvent.ONSELECTIONCHANGED:
        // Events 9 and 28 re-evaluate enabling; event 5 does so only when visibility changed.
        case VueModelEvent.ONTREECHANGED:
            setEnabledByCurrentState();

            break;

        case VueModelEvent.ONENTITYATTRIBUTE:
            if (VueEntityAttributes.ATTRIB_VISIBILITY.equals(vumod
                                                                 .getArgument()))
                setEnabledByCurrentState();
        }
    }

    /**
     * Enables menu items by the visibility of the selected entities.
     */
    protected void enableAll() {
        // disable this action completely if we are not on Model page
        if (!getPerformer().is3dPage()) {
            setEnabled(false);

            return;
        }

        // allVisible and allInvisible drive Show and Hide; model, isExit and isReadonly drive
        // Hide Rest.
        VueEntity model = getPerformer().getController().get3DController()
                                        .getVueEntity();
        VueEntity[] entitys = getSelectedEntities();
        boolean allVisible = true;
        boolean allInvisible = true;
        boolean isExit = ((entitys != null) && (entitys.length > 0));

        for (int i = 0; ((entitys != null) && (i < entitys.length)); i++) {
            // Determine the enabled/disabled state.
            if (Vue3DUtil.isVisible(entitys[i])) {
                allInvisible = false;
            } else {
                allVisible = false;
            }

            if (entitys[i] == model)
                isExit = false;
        }

        // determine current collaboration state
        CollaborationBean clbBean = getPerformer().getCollaborationBean();

        boolean isReadonly = ((clbBean != null) && clbBean.isInSession() &&
                             !clbBean.isController());

        // With no selection both flags stay true, so Show and Hide are both disabled; Hide Rest is
        // enabled only for a non-empty selection without the model, outside read-only sessions.
        setEnabledChoice(showChoice, !allVisible);
        setEnabledChoice(hideChoice, !allInvisible);
        setEnabledChoice(hideRestChoice, isExit && !isReadonly);
    }

}
