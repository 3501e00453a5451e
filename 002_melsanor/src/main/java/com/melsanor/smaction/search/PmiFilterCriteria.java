package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;

/**
 * PMI rule: -1 passes every entity, 1 the entities that carry PMI and 0 those that carry none.
 * With a PMI type set, only PMI of that definition name counts.
 */
public class PmiFilterCriteria extends FilterCriteria {
    private final int filter;
    /**
     * Null counts every PMI child.
     */
    private String pmiType;

    public PmiFilterCriteria(int filter) {
        this.filter = filter;
    }

    public void setPmiType(String pmiType) {
        this.pmiType = pmiType;
    }

    public boolean matches(VueEntity entity, VueSelector selector) {
        // Every negative filter passes all entities; any value other than 1 (0, 2, ...) wants
        // entities without PMI.
        return filter < 0 || hasPmi(entity) == (filter == 1);
    }

    /** PMI children count, and the PMI inside PMI groups. */
    private boolean hasPmi(VueEntity entity) {
        VueEntity[] children = entity.getChildren();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].getType() == VueEntity.TYPE_PMI) {
                // A PMI child counts when no type is set, when its definition name equals the type
                // exactly (case counts), or when one of its own PMI children does.
                if (pmiType == null
                        || pmiType.equals(EntityTypeNames.getDefinitionName(children[i].getType(), children[i].getSubType()))
                        || hasPmi(children[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
