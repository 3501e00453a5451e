package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;

/**
 * One rule of a SearchRequest; an entity is found when it passes every rule of the request.
 */
public abstract class FilterCriteria {

    /**
     * @param entity the entity to test
     * @param selector the current selection of the searched view
     * @return true if the entity passes this rule
     */
    public abstract boolean matches(VueEntity entity, VueSelector selector);
}
