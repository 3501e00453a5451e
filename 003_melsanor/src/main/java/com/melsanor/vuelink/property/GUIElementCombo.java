/*
 * A combo element that holds a fixed array of choices and reports itself as multi-valued; it
 * overrides the always-editable rule of its parent so that it is editable only when not flagged
 * read-only.
 */
package com.melsanor.vuelink.property;

public class GUIElementCombo extends GUIElementEditable {

    private static final long serialVersionUID = -4910942027971591224L;

    private String[] values = null;
    private boolean readOnly = true;

    public GUIElementCombo(
        String id, String name, String defaultValue, String[] values, boolean readOnly) {
        super(id, name, defaultValue);
        this.values = values;
        this.readOnly = readOnly;
    }

    public GUIElementCombo(GUIElementCombo combo) {
        super(combo);
        // getValues returns the field itself, so the copy shares the source's array rather than
        // holding its own.
        this.values = combo.getValues();
        // isEditable returns !readOnly, so inverting it here restores the source's flag exactly.
        this.readOnly = !combo.isEditable();
    }

    @Override
    public Property copy() {
        return new GUIElementCombo(this);
    }

    @Override
    public boolean isEditable() {
        return !readOnly;
    }

    @Override
    public String[] getValues() {
        return values;
    }

    @Override
    public boolean isMultiValued() {
        return true;
    }
}
