package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * A simple enumerator just collects the entities of one type into a vector
 *
 */
class SingleTypeEntityCollector implements Vue2DEntityEnumerator {

    Vector entities;
    String type; //Type to enumerate

    private final VueBasicDialog dialog;

    SingleTypeEntityCollector(VueBasicDialog dialog) {
        this.dialog = dialog;
        entities = new Vector();
        type = null;
    }

    /**
     * A null type means no filter, so every entity is collected.
     */
    public int getNumTypes() {
        if (type != null) {
            return 1; //only enumerate the selected type
        } else {
            // If there is not a type selected, then enumerate all the entities.
            return -1;
        }
    }

    public void setType(String _type) {
        type = _type;
    }

    /**
     * Ignores j, as at most one type is ever reported.
     */
    public String getType(int j) {
        return type;
    }

    /**
     * -1 and null leave counting and naming of entities to the enumerator.
     */
    public int getNumEntities(String _type) {
        return -1;
    }

    public String getEntityName(String _type, int i) {
        return null;
    }

    public void nextEntity(Vue2DEntity entity) {
        entities.addElement(entity);
    }

    public Vector getEntities() {
        return entities;
    }
}
