package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;

/**
 * Collects the parts of the model that a collision run compares: every part (type 3) that is not
 * one of the excluded entities, below one or above one.
 */
class CollisionSetFilter implements EntityFilter {
    private final VueEntity[] excluded;

    /**
     * @param dialog the collision dialog running the detection
     * @param excluded the entities compared against the rest, or null for all against all
     */
    CollisionSetFilter(SMVueCollisionDetection dialog, VueEntity[] excluded) {
        this.excluded = excluded;
    }

    public boolean ok(VueEntity entity) {
        if (entity.getType() != VueEntity.TYPE_PART) {
            return false;
        }
        // A null excluded array passes every part.
        for (int i = 0; excluded != null && i < excluded.length; i++) {
            // Tested both ways: parts below an excluded entity and parts holding one are both
            // dropped.
            if (isSelfOrAncestor(excluded[i], entity) || isSelfOrAncestor(entity, excluded[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the passing entities below root, or null when there are none
     */
    VueEntity[] collectEntities(VueEntity root) {
        // A null root gives null rather than an empty array.
        return root == null ? null : root.getDescendants(this);
    }

    private static boolean isSelfOrAncestor(VueEntity ancestor, VueEntity entity) {
        // The walk starts at the entity itself, so an entity counts as its own ancestor.
        for (VueEntity e = entity; e != null; e = e.getParent()) {
            if (e == ancestor) {
                return true;
            }
        }
        return false;
    }
}
