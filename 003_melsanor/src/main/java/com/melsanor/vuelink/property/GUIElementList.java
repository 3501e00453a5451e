/*
 * A list element with a fixed array of choices that is multi-valued and editable only when not
 * flagged read-only, behaving the same as the combo element.
 */
package com.melsanor.vuelink.property;

public class GUIElementList extends GUIElementEditable {

    private static final long serialVersionUID = 3113224694781070218L;
    private String[] values = null;
    private boolean readOnly = true;

    public GUIElementList(
        String id, String name, String defaultValue, String[] values, boolean readOnly) {
        super(id, name, defaultValue);
        this.values = values;
        this.readOnly = readOnly;
    }

    public GUIElementList(GUIElementList list) {
        super(list);
        // The copy shares the source's values array, because getValues returns the field directly.
        this.values = list.getValues();
        // Inverting isEditable turns it back into the read-only flag, for example false becomes
        // readOnly true.
        this.readOnly = !list.isEditable();
    }

    @Override
    public Property copy() {
        return new GUIElementList(this);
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
