/*
 * Accepts an entity only when its type is VueEntity.TYPE_BODY and the parent dialog's
 * isMobileOrDescendantOf check is false for it, so matching bodies are rejected.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;

class AlignableEntityFilter implements EntityFilter {
    private final PartAlignmentDialog dialog;

    AlignableEntityFilter(PartAlignmentDialog parent) {
        dialog = parent;
    }

    public boolean ok(VueEntity entity) {
        if (entity.getType() != VueEntity.TYPE_BODY) {
            return false;
        }
        if (PartAlignmentDialog.isMobileOrDescendantOf(dialog, entity)) {
            return false;
        }
        return true;
    }
}
