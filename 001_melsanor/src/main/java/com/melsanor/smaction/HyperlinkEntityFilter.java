package com.melsanor.smaction;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;

/**
 * Passes the PMI entities, the ones whose attributes may hold hyperlinks.
 */
class HyperlinkEntityFilter implements EntityFilter {

    /**
     * The action is not kept; the filter needs only the entity type.
     */
    HyperlinkEntityFilter(SMActionHyperlink action) {
    }

    public boolean ok(VueEntity entity) {
        return entity.getType() == VueEntity.TYPE_PMI;
    }
}
