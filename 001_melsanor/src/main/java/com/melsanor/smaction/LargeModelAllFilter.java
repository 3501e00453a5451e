package com.melsanor.smaction;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;

/**
 * Passes every entity, so the large model report takes whole sub-trees of the selection.
 */
class LargeModelAllFilter implements EntityFilter {

    /**
     * The action is not kept.
     */
    LargeModelAllFilter(SMActionLargeModelHandling action) {
    }

    public boolean ok(VueEntity entity) {
        // Always passes, so the whole sub-tree is taken.
        return true;
    }
}
