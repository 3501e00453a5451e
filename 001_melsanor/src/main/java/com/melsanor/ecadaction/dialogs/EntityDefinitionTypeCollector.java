/*
 * Gathers entity definitions, in the order they are passed to nextDefinition, into a vector that
 * getDefinitions returns. It is built for the properties dialog, whose reference is stored but not
 * used here.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Vector;

class EntityDefinitionTypeCollector implements Vue2DEntityDefinitionEnumerator {

    Vector definitions;
    private final EntityPropertiesDialog dialog;

    EntityDefinitionTypeCollector(EntityPropertiesDialog dialog) {
        this.dialog = dialog;
        definitions = new Vector();
    }

    /**
     * Returns -1, the value SingleTypeEntityCollector returns when no type is set, so getType is
     * never given a range.
     */
    public int getNumTypes() {
        return -1;
    }

    public String getType(int j) {
        return null;
    }

    public void nextDefinition(Vue2DEntityDefinition definition) {
        definitions.addElement(definition);
    }

    public Vector getDefinitions() {
        return definitions;
    }
}
