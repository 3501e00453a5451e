/*
 * On any list selection change, ignores the event and asks the properties dialog to show entity
 * details for null.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.event.CListSelectionListener;

import java.util.EventObject;

class EntityTypeSelectionListener implements CListSelectionListener {

    private final EntityPropertiesDialog dialog;

    EntityTypeSelectionListener(EntityPropertiesDialog dialog) {
        this.dialog = dialog;
    }

    public void valueChanged(EventObject e) {
        dialog.showEntityDetails(null);
    }
}
