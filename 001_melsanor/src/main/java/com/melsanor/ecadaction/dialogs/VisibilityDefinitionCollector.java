/*
 * Appends each definition passed to nextDefinition to the visibility dialog's entityDefinitions
 * vector, and drops definitions while that vector is null.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

class VisibilityDefinitionCollector implements Vue2DEntityDefinitionEnumerator {

    private final EntityVisibilityDialog dialog;

    VisibilityDefinitionCollector(EntityVisibilityDialog dialog) {
        this.dialog = dialog;
    }

    public int getNumTypes() {
        return -1;
    }

    public String getType(int j) {
        return null;
    }

    public void nextDefinition(Vue2DEntityDefinition definition) {
        // Without a target vector, definitions are discarded rather than raising an error.
        if (dialog.entityDefinitions == null) {
            return;
        }
        dialog.entityDefinitions.addElement(definition);
    }
}
