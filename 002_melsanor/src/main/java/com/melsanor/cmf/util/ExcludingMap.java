package com.melsanor.cmf.util;

import com.melsanor.io.ObjectTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A table that does not allow items that are noted to be excluded.
 * 
 */
public class ExcludingMap extends ObjectTable {

    /**
     * The excluded.
     */
    private List excluded = new ArrayList();

    /**
     * Constructor.
     * 
     * @param objectType The Object type.
     * @param accessKey The key string.
     */
    public ExcludingMap(String objectType, String accessKey) {
        super(objectType, accessKey);
    }

    /**
     * Returns true if the item is not excluded and is present in the map.
     * 
     * @param id The key.
     * @return boolean true if the item is allowed.
     */
    public synchronized boolean isAllowed(ItemKey id) {
        // Exclusion wins over presence: an excluded key is refused even while it is still held in
        // the table. The list is searched linearly, so lookups slow as exclusions grow.
        if (excluded.contains(id)) {
            return false;
        }
        return (table.get(id)) != null;
    }

    /**
     * Marks an item as excluded.
     * 
     * @param id The key.
     */
    public synchronized void exclude(ItemKey id) {
        // Duplicates are not filtered; excluding the same key twice adds it twice. The key is
        // never removed from the table itself.
        excluded.add(id);
    }

}
