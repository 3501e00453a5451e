/*
 * Adds an ID and a default value to a labelled static element and marks it editable; the list and
 * combo subclasses override isEditable to honour their read-only flag.
 */
package com.melsanor.vuelink.property;

public abstract class GUIElementEditable extends GUIElementStatic {
    private static final long serialVersionUID = 9122117434713618154L;

    private String id = null;
    private String defaultValue = null;

    public GUIElementEditable(String id, String name, String defaultValue) {
        // The name becomes the label returned by getLabel, not the Property name, which stays
        // "GUIElement".
        super(name);
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public GUIElementEditable(GUIElementEditable editable) {
        super(editable);
        this.id = editable.getID();
        this.defaultValue = editable.getDefaultValue();
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }
}
