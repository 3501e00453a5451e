package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;

import java.util.Hashtable;

/**
 * Selection rule: -1 passes every entity, 1 only the selected entities and 0 only the entities
 * that are not selected.
 */
public class TypeFilterCriteria extends FilterCriteria {
    private final int selection;

    /** The selection at the first test; one request is run once. */
    private Hashtable selected;

    public TypeFilterCriteria(int selection) {
        this.selection = selection;
    }

    public boolean matches(VueEntity entity, VueSelector selector) {
        if (selection < 0) {
            return true;
        }
        // The selection is read at the first test and kept; a later change of selection, or a
        // second run of the request, still sees that first one.
        if (selected == null) {
            selected = new Hashtable();
            VueEntity[] entities = selector != null ? selector.get() : null;
            for (int i = 0; entities != null && i < entities.length; i++) {
                selected.put(entities[i], entities[i]);
            }
        }
        // Any value other than 1 wants unselected entities. Without a selector, nothing counts as
        // selected.
        return selected.containsKey(entity) == (selection == 1);
    }
}
