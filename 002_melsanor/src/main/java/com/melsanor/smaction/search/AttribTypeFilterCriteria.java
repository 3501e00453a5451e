package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;

/**
 * Entity type rule: passes the entities of one definition name ("PMI" for every PMI entity).
 */
public class AttribTypeFilterCriteria extends FilterCriteria {
    private final String typeName;

    public AttribTypeFilterCriteria(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Case is ignored; a null or empty type name passes every entity, and "PMI" passes every PMI
     * entity.
     */
    public boolean matches(VueEntity entity, VueSelector selector) {
        return EntityTypeNames.matchesType(typeName, entity);
    }
}
