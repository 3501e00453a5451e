/*
 * Serves as an enumeration callback that stores every entity passed to nextEntity in a vector, in
 * arrival order. Callers register type names with addType before enumeration starts, and read the
 * collected entities afterwards with getEntities.
 */
package com.melsanor.vueframe.markup;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * Collects the enumerated entities of the added types.
 */
class EntityCollector implements Vue2DEntityEnumerator {
	Vector entities;
	Vector types;

    EntityCollector() {
        entities = new Vector();
        types = new Vector();
    }

    // Enumeration methods

    public int getNumTypes() {
        // Reports -1 rather than 0 when no type has been added.
        if (types.size() > 0) {
            return types.size();
        }
        return -1;
    }

    public void addType(String s) {
        types.addElement(s);
    }

    public String getType(int index) {
        return (String) types.elementAt(index);
    }

    public int getNumEntities(String type) {
        return -1;
    }

    public String getEntityName(String type, int index) {
        return null;
    }

    /**
     * Appends without checking, so an entity reported twice is stored twice.
     */
    public void nextEntity(Vue2DEntity entity) {
        entities.addElement(entity);
    }

    public Vector getEntities() {
        return entities;
    }
}
