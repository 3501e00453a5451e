/*
 * Base of the GUI element hierarchy on top of Property; each query returns a neutral default
 * (false or null) that subclasses override only where they hold real data.
 */
package com.melsanor.vuelink.property;

/**
 * GUIElement is the superclass for the static and editable GUI
 * elements.
 */
public abstract class GUIElement extends Property {

    private static final long serialVersionUID = -1282767714147448364L;

    GUIElement() {
        // Every element gets the fixed Property name "GUIElement", with no values or children.
        super("GUIElement");
    }

    GUIElement(GUIElement element) {
        super(element);
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isEncrypted() {
        return false;
    }

    public boolean isMultiValued() {
        return false;
    }

    public String getLabel() {
        return null;
    }

    public String getDefaultValue() {
        return null;
    }

    @Override
    public String[] getValues() {
        return null;
    }

    public String getID() {
        return null;
    }
}
