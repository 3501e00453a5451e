/*
 * Keeps custom entities in memory, grouped by type name into Vectors of EntityRecord objects built
 * from caller-supplied attribute Hashtables. Names are unique within a type: adding an existing
 * name replaces the old record. Each add or remove notifies the owning EntityModel through
 * onStateChanged with code 30. Lookup and enumeration walk these Vectors linearly.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CustomEntityStore implements Vue2DCustomEntities {

    /**
     * Type name to Vector of Vue2DEntity; a type's Vector stays in the table even after its last
     * entity is removed.
     */
    private final Hashtable entitiesByType = new Hashtable(5);

    private EntityModel repository = null;

    CustomEntityStore(EntityModel rep) {
        repository = rep;
    }

    @Override
    public void addEntity(String entityType, String entityName, Hashtable attributeMap) {
        AttributeValueCodec codec = new AttributeValueCodec(attributeMap);
        EntityRecord ent = new EntityRecord(repository, entityType, entityName, codec, -1);
        Vector vec = (Vector) entitiesByType.get(entityType);
        if (vec == null) {
            vec = new Vector();
            entitiesByType.put(entityType, vec);
        }
        // Only the first entity with the same name is removed, and the new record is appended at
        // the end, so a replaced entity moves to the last position.
        for (int i = 0; i < vec.size(); i++) {
            Vue2DEntity e = (Vue2DEntity) vec.elementAt(i);
            if (e.getName().equals(entityName)) {
                vec.removeElementAt(i);
                break;
            }
        }
        vec.addElement(ent);
        // Notification is sent even when nothing was replaced.
        repository.onStateChanged(30, null, null);
    }

    @Override
    public void removeEntity(String entityType, String entityName) {
        // Notification below fires even when the type or name is not found.
        Vector coll = (Vector) entitiesByType.get(entityType);
        if (coll != null) {
            for (int i = 0; i < coll.size(); i++) {
                Vue2DEntity e = (Vue2DEntity) coll.elementAt(i);
                if (e.getName().equals(entityName)) {
                    coll.removeElementAt(i);
                    break;
                }
            }
        }
        repository.onStateChanged(30, null, null);
    }

    @Override
    public void enumEntities(Vue2DEntityEnumerator enumerator) {
        Vector types = collectTypes(enumerator);
        for (int i = 0; i < types.size(); i++) {
            String type = (String) types.elementAt(i);
            // Null type names from the enumerator are skipped instead of being used as a Hashtable
            // key.
            if (type == null) {
                continue;
            }
            Vector entities = (Vector) entitiesByType.get(type);
            if (entities != null) {
                Enumeration enumer = entities.elements();
                while (enumer.hasMoreElements()) {
                    enumerator.nextEntity((Vue2DEntity) enumer.nextElement());
                }
            }
        }
    }

    private Vector collectTypes(Vue2DEntityEnumerator enumeration) {
        Vector types = new Vector();
        int total = enumeration.getNumTypes();
        // -1 from getNumTypes means every stored type, in Hashtable key order.
        if (total == -1) {
            addAllTypes(types);
        } else {
            for (int i = 0; i < total; i++) {
                types.addElement(enumeration.getType(i));
            }
        }
        return types;
    }

    private void addAllTypes(Vector types) {
        Enumeration keys = entitiesByType.keys();
        while (keys.hasMoreElements()) {
            types.addElement(keys.nextElement());
        }
    }

    @Override
    public Vue2DEntity getEntity(String entityType, String entityName) {
        Vue2DEntity item = null;
        Vector entities = (Vector) entitiesByType.get(entityType);
        if (entities != null) {
            for (int i = 0; i < entities.size(); i++) {
                Vue2DEntity candidate = (Vue2DEntity) entities.elementAt(i);
                if (candidate.getName().equals(entityName)) {
                    item = candidate;
                    break;
                }
            }
        }
        return item;
    }

    @Override
    public Enumeration getEntities(String entityType) {
        Enumeration result = null;
        Vector entries = (Vector) entitiesByType.get(entityType);
        if (entries != null) {
            result = entries.elements();
        }
        return result;
    }
}
