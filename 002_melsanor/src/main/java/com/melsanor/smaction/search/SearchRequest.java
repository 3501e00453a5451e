package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;

import java.util.Vector;

/**
 * The rules of one search; an entity matches when it passes all of them (a request without rules
 * matches every entity).
 */
public class SearchRequest {
    private final Vector criteria = new Vector();

    public void addCriteria(FilterCriteria rule) {
        criteria.addElement(rule);
    }

    public boolean matches(VueEntity entity, VueSelector selector) {
        // Rules run in the order they were added and stop at the first failure, so later rules
        // never see an entity an earlier one rejected.
        for (int i = 0; i < criteria.size(); i++) {
            if (!((FilterCriteria) criteria.elementAt(i)).matches(entity, selector)) {
                return false;
            }
        }
        return true;
    }
}
