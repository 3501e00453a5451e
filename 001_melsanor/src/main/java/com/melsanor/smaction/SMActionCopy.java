package com.melsanor.smaction;

import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Action class for Copy operation.
 * sets up the view sensitivities.
 */
public final class SMActionCopy extends VueActionMultiMenu {
    private static final String editCopyName = "EDIT_COPY";

    /**
     * Creates an action attached to a menu item whose name is passed in.
     */
    public SMActionCopy() {
        super(editCopyName);
        // Ties this menu item's visibility to view mode 0.
        setItemView((byte) 0, 1);
        // setup listeners
        setModelListener(true);
    }

    /**
     * Process user choice.
     * @param index a zero-based index of the menu item.
     */
    public void choiceAction(int index) {
        // Placeholder message; copy is not performed.
        showPlainMessage("Sorry! Copy operation not supported yet...");
    }

    /**
     * Override this function to process file events.
     * @param fe VueFileEvent.
     */
    public void onFileEvent(VueEvent fe) {
        // Any file event disables this action.
        setEnabled(false);
    }

    /**
     * Override this function to process model changes.
     * @param vme VueModelEvent.
     */
    public void onModelEvent(VueModelEvent vme) {
        // Model event 9 disables copy; all other model events go to the base class.
        if (vme.getType() == VueModelEvent.ONSELECTIONCHANGED)
            setEnabled(false);
        else
            super.onModelEvent(vme);
    }

}
