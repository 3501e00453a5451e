package com.melsanor.ecadaction.dialogs;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * A simple enumerator just collects the entities of the listed types into a vector
 *
 */
class EntityCollector2 implements Vue2DEntityEnumerator {

    Vector entities;
    /**
     * Empty means all types are enumerated.
     */
    Vector types; //List of types to enumerate

    private final EntityBrowserDialog dialog;

    EntityCollector2(EntityBrowserDialog dialog) {
        this.dialog = dialog;
        entities = new Vector();
        types = new Vector();
    }

    /**
     * Returning -1 when no type was added enumerates every entity instead of none.
     */
    public int getNumTypes() {
        if (types.size() > 0) {
            return types.size();    //only enumerate the selected types
        } else {
            return -1;
        }
    }

    public void addType(String type) {
        types.addElement(type);
    }

    public String getType(int j) {
        // Only valid for 0 <= j < types.size(); out of range throws.
        return (String) types.elementAt(j);
    }

    /**
     * -1 for the count and null for names leave entity selection to the enumerator instead of
     * naming entities.
     */
    public int getNumEntities(String type) {
        return -1;
    }

    public String getEntityName(String type, int i) {
        return null;
    }

    public void nextEntity(Vue2DEntity entity) {
        entities.addElement(entity);
    }

    public Vector getEntities() {
        return entities;
    }
}
