/*
 * Gathers entity definitions, in the order they are passed to nextDefinition, into a vector that
 * getDefinitions returns. The dialog reference is stored but not used by this class.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Vector;

class EntityDefinitionCollector implements Vue2DEntityDefinitionEnumerator {

    Vector definitions;
    private final EntityBrowserDialog dialog;

    EntityDefinitionCollector(EntityBrowserDialog dialog) {
        this.dialog = dialog;
        definitions = new Vector();
    }

    /**
     * Returns -1, the value SingleTypeEntityCollector returns when no type is set, so no type is
     * named here.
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
