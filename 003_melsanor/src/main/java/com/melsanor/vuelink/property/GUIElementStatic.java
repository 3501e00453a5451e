/*
 * A non-editable labelled element that stores its label apart from the Property name; copy
 * duplicates it through the copy constructor.
 */
package com.melsanor.vuelink.property;

public class GUIElementStatic extends GUIElement {

    private static final long serialVersionUID = -3338331343673944286L;
    private String name = null;

    public GUIElementStatic(String name) {
        // The implicit call to GUIElement() sets the Property name to "GUIElement" whatever name
        // is passed.
        this.name = name;
    }

    public GUIElementStatic(GUIElementStatic element) {
        super(element);
        this.name = element.getLabel();
    }

    @Override
    public Property copy() {
        return new GUIElementStatic(this);
    }

    @Override
    public String getLabel() {
        return name;
    }
}
